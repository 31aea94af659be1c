/*
 * Keeps the plug-in's bundle and the started activator where other classes can reach them. start
 * must run before getDefault or getBundle return anything but null. stop clears only the static
 * reference, and the instance keeps its bundle.
 */
package com.renritor.ui.editors.sql.plan.internal;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: the framework starts it with the plug-in's bundle.
 */
public class SQLPlanViewActivator implements BundleActivator {
    private static SQLPlanViewActivator plugin;

    private Bundle bundle;

    @Override
    public void start(BundleContext context) {
        bundle = context.getBundle();
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) {
        plugin = null;
    }

    public static SQLPlanViewActivator getDefault() {
        return plugin;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
