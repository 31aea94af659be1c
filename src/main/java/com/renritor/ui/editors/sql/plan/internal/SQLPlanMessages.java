/*
 * Supplies localized labels for the plan view's web controls, which Eclipse NLS fills from a
 * properties bundle once, when the class loads.
 */
package com.renritor.ui.editors.sql.plan.internal;

import org.eclipse.osgi.util.NLS;

public final class SQLPlanMessages extends NLS {
    private static final String BUNDLE_NAME = "com.renritor.ui.editors.sql.plan.internal.SQLPlanMessages"; //$NON-NLS-1$

    /**
     * NLS fills each public static String field from the bundle key with the same name, so
     * renaming a field also requires renaming its key.
     */
    public static String plan_web_toggle_layout;
    public static String plan_web_toggle_direction;
    public static String plan_web_expand_all;
    public static String plan_web_fold;
    public static String plan_web_zoom_in;
    public static String plan_web_zoom_out;
    public static String plan_web_fit;

    static {
        NLS.initializeMessages(BUNDLE_NAME, SQLPlanMessages.class);
    }

    /**
     * The class only holds static fields, so it is never instantiated.
     */
    private SQLPlanMessages() {
    }
}
