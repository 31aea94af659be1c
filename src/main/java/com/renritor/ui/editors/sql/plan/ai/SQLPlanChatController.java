/*
 * Controller for the chat embedded in the plan viewer; it binds the chat to the given workbench
 * part's site and supplies no execution context. It holds the context settings that
 * SQLPlanChatViewer sets after selecting a conversation. getContextSettings returns null until
 * setContextSettings is called.
 */
package com.renritor.ui.editors.sql.plan.ai;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.jkiss.dbeaver.model.ai.AIContextSettings;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.ui.ai.chat.AIChatControllerBase;

class SQLPlanChatController extends AIChatControllerBase {
    private final IWorkbenchPart workbenchPart;
    private AIContextSettings contextSettings;

    public SQLPlanChatController(IWorkbenchPart workbenchPart) {
        this.workbenchPart = workbenchPart;
    }

    @Override
    public int getChatFeatures() {
        // Chat feature flags bitmask
        return 12;
    }

    @Override
    public DBCExecutionContext getExecutionContext() {
        return null;
    }

    @Override
    public IWorkbenchPartSite getSite() {
        return workbenchPart.getSite();
    }

    @Override
    public AIContextSettings getContextSettings() {
        return contextSettings;
    }

    /**
     * Called by the viewer after each conversation switch, replacing the previous settings.
     */
    public void setContextSettings(AIContextSettings contextSettings) {
        this.contextSettings = contextSettings;
    }
}
