// Stand-in for the host's SWT helpers.
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public final class UIUtils {
    private UIUtils() {
    }

    /**
     * A composite with a grid layout of the given columns and no margins.
     */
    public static Composite createPlaceholder(Composite parent, int columns) {
        Composite placeholder = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        placeholder.setLayout(layout);
        return placeholder;
    }

    public static void asyncExec(Runnable runnable) {
        Display display = Display.getDefault();
        if (!display.isDisposed()) {
            display.asyncExec(runnable);
        }
    }

    public static ColorRegistry getColorRegistry() {
        return JFaceResources.getColorRegistry();
    }
}
