// Stand-in for the host's theme-aware colors: light from the system, dark fixed.
package org.jkiss.dbeaver.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public final class UIStyles {
    private UIStyles() {
    }

    public static boolean isDarkTheme() {
        return PlatformUI.getWorkbench().getThemeManager().isDarkTheme();
    }

    public static Color getDefaultTextBackground() {
        return isDarkTheme() ? new Color(0x2B, 0x2B, 0x2B) : Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    }

    public static Color getDefaultWidgetBackground() {
        return isDarkTheme() ? new Color(0x3C, 0x3F, 0x41) : Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
    }
}
