// Stand-in for the host's platform UI: its error dialog.
package org.jkiss.dbeaver.runtime.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class DBPPlatformUI {
    public void showError(String title, String message, Throwable error) {
        MessageDialog.openError(Display.getDefault().getActiveShell(), title, message + "\n\n" + error.getMessage());
    }
}
