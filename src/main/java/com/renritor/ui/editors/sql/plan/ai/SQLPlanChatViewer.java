/*
 * JFace viewer that wraps an AIChatControl to explain a query plan inside the plan panel. The
 * constructor creates the controller for the workbench part, then the chat control in the parent
 * composite; getControl exposes that control. Input, selection and refresh do nothing, so content
 * arrives only through showPlan. showPlan builds a conversation for the plan, selects it, passes
 * its context settings to the controller, submits the query text as the prompt and records feature
 * use.
 */
package com.renritor.ui.editors.sql.plan.ai;

import com.renritor.model.ai.prompt.AIPromptExplainSqlExecutionPlan;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.ai.AIContextSettingsChatConversation;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.runtime.features.DBRFeature;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;
import org.jkiss.dbeaver.ui.ai.internal.AIUIFeatures;

public class SQLPlanChatViewer extends Viewer {
    /**
     * Recorded once per successful showPlan, after the prompt is submitted.
     */
    public static final DBRFeature AI_CHAT_SQL_PLAN_EXPLAIN = new DBRFeature("AI_CHAT_SQL_PLAN_EXPLAIN");

    private static final Log log = Log.getLog(SQLPlanChatViewer.class);

    private final AIChatControl chat;
    private final SQLPlanChatController chatController;
    /**
     * Last query given to showPlan; it is stored even when nothing could be shown.
     */
    private SQLQuery query;

    public SQLPlanChatViewer(IWorkbenchPart workbenchPart, Composite parent) {
        // The controller must exist first because the chat control receives it at construction.
        this.chatController = new SQLPlanChatController(workbenchPart);
        this.chat = new AIChatControl(parent, chatController);
    }

    public SQLQuery getQuery() {
        return query;
    }

    @Override
    public Control getControl() {
        return chat;
    }

    public Viewer getViewer() {
        return this;
    }

    @Override
    public Object getInput() {
        return null;
    }

    @Override
    public ISelection getSelection() {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void setInput(Object input) {

    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {

    }

    void showPlan(SQLQuery query, DBCPlan plan) {
        // Stored before the null check, so getQuery reflects the latest call even when its data
        // source is missing.
        this.query = query;
        DBPDataSource dataSource = query.getDataSource();
        // Without a data source there is no container for the conversation, so the chat is left
        // untouched.
        if (dataSource == null) {
            return;
        }
        DBPDataSourceContainer dataSourceContainer = dataSource.getContainer();
        // The title embeds the full query text as is, with no whitespace collapsing or truncation.
        AIChatConversation conversation = new AIChatConversation(
            "Explain SQL execution plan for [" + query.getText() + "]",
            new AIPromptExplainSqlExecutionPlan(plan),
            List.of(),
            dataSourceContainer
        );
        try {
            chat.selectConversation(conversation);
            // The settings are built from the chat's session after the conversation is selected.
            chatController.setContextSettings(new AIContextSettingsChatConversation(chat.getChatSession(), conversation));
        } catch (DBException e) {
            // On failure the error is only logged; no prompt is sent and no feature use is
            // recorded.
            log.error(e);
            return;
        }
        chat.submitPrompt(AIPromptExplainSqlExecutionPlan.createExplainQueryPlanMessage(query.getText()));
        AI_CHAT_SQL_PLAN_EXPLAIN.use(AIUIFeatures.buildFeatureParameters(dataSourceContainer));
    }
}
