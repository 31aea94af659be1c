// Stand-in for the host's workbench access: its platform UI.
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.runtime.ui.DBPPlatformUI;

public final class DBWorkbench {
    private static final DBPPlatformUI platformUI = new DBPPlatformUI();

    private DBWorkbench() {
    }

    public static DBPPlatformUI getPlatformUI() {
        return platformUI;
    }
}
