// Stand-in for the workbench's entry point; the served workbench runs only inside the host's platform.
package org.eclipse.ui;

public final class PlatformUI {
    private static final IWorkbench workbench = new IWorkbench();

    private PlatformUI() {
    }

    /**
     * Always the same workbench here, unlike Eclipse, which throws IllegalStateException before
     * one is created.
     */
    public static IWorkbench getWorkbench() {
        return workbench;
    }
}
