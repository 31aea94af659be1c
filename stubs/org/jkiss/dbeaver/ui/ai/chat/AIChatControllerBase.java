// Stand-in for the host's AI chat controller: what an embedded chat asks of its owner.
package org.jkiss.dbeaver.ui.ai.chat;

import org.eclipse.ui.IWorkbenchPartSite;
import org.jkiss.dbeaver.model.ai.AIContextSettings;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

public abstract class AIChatControllerBase {
    public abstract int getChatFeatures();

    public abstract DBCExecutionContext getExecutionContext();

    public abstract IWorkbenchPartSite getSite();

    public abstract AIContextSettings getContextSettings();
}
