// Stand-in for the host's AI chat view: a window holding one chat control, opened or reused.
package org.jkiss.dbeaver.ui.ai.chat;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;
import org.jkiss.dbeaver.model.ai.AIContextSettings;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;

public class AIChatView {
    private static AIChatView view;

    private final AIChatControl chat;

    private AIChatView(AIChatControl chat) {
        this.chat = chat;
    }

    public static AIChatView show() {
        if (view == null || view.chat.isDisposed()) {
            Shell shell = new Shell(Display.getDefault());
            shell.setText("AI Assistant");
            shell.setLayout(new FillLayout());
            shell.setSize(900, 600);
            view = new AIChatView(new AIChatControl(shell, new AIChatControllerBase() {
                @Override
                public int getChatFeatures() {
                    return 0;
                }

                @Override
                public DBCExecutionContext getExecutionContext() {
                    return null;
                }

                @Override
                public IWorkbenchPartSite getSite() {
                    return null;
                }

                @Override
                public AIContextSettings getContextSettings() {
                    return null;
                }
            }));
        }
        view.chat.getShell().open();
        return view;
    }

    public AIChatControl getChat() {
        return chat;
    }
}
