// Stand-in for the workbench; the served workbench runs only inside the host's platform.
package org.eclipse.ui;

import org.eclipse.ui.themes.IThemeManager;

public class IWorkbench {
    private final IThemeManager themeManager = new IThemeManager();

    public IThemeManager getThemeManager() {
        return themeManager;
    }
}
