/*
 * Opens the AI chat view with a new conversation that explains an SQL execution plan. The handler
 * first records feature use, then returns early if AI is disabled in settings. Otherwise it shows
 * the chat view and, inside executeReplacingCommand, builds a conversation whose prompt wraps the
 * plan. It attaches context settings loaded from the data source defaults, selects the
 * conversation and submits the query text as the first message. A DBException from opening the
 * chat is shown to the user in an error dialog rather than rethrown.
 */
package com.renritor.ui.editors.sql.plan.ai;

import com.renritor.model.ai.prompt.AIPromptExplainSqlExecutionPlan;
import com.renritor.ui.ai.messages.AIUIAdvancedMessages;
import com.renritor.ui.editors.sql.plan.SQLPlanFeatures;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.ai.AIChatSession;
import org.jkiss.dbeaver.model.ai.AIContextSettingsChatConversation;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithParam;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ai.chat.AIChatView;
import org.jkiss.dbeaver.ui.ai.chat.controls.AIChatControl;
import org.jkiss.dbeaver.ui.ai.internal.AIUIFeatures;
import org.jkiss.dbeaver.ui.editors.sql.plan.ExplainPlanParameters;
import org.jkiss.utils.StringUtils;

public class ExplainWithAiHandler implements DBRRunnableWithParam<ExplainPlanParameters> {
    @Override
    public void run(ExplainPlanParameters param) throws DBException {
        // Use is recorded before the disabled check, so it is counted even when AI is turned off.
        SQLPlanFeatures.SLQ_PLAN_EXPLAIN_AI.use(AIUIFeatures.buildFeatureParameters(
            param.dataSource().getContainer()
        ));
        if (AISettingsManager.getInstance().getSettings().isAiDisabled()) {
            return;
        }
        try {
            AIChatControl chat = AIChatView.show()
                .getChat();
            chat.executeReplacingCommand(() -> {
                SQLQuery query = param.query();
                // Collapses each run of whitespace, newlines included, into one space so the title
                // fits on one line; e.g. "SELECT *\n  FROM t" becomes "SELECT * FROM t" before
                // truncateToSpace shortens it to 40.
                String formattedText = query.getText().replaceAll("\\s+", " ");
                AIChatConversation conversation = new AIChatConversation(
                    "SQL plan '" + StringUtils.truncateToSpace(formattedText, 40) + "'",
                    new AIPromptExplainSqlExecutionPlan(param.plan()),
                    List.of(),
                    param.dataSource().getContainer()
                );
                AIChatSession chatSession = chat.getChatSession();
                // Settings are loaded and attached to both the conversation and the chat before
                // the prompt is submitted, so the completion runs with them.
                AIContextSettingsChatConversation customSettings = new AIContextSettingsChatConversation(chatSession, conversation);
                customSettings.loadDataSourceDefaults();
                conversation.setCustomSettings(customSettings);
                chat.selectConversation(conversation);
                chat.setCompletionSettings(customSettings);
                // The message uses the original query text, not the whitespace-collapsed title
                // text.
                AIMessage message = AIPromptExplainSqlExecutionPlan.createExplainQueryPlanMessage(query.getText());
                chat.submitPrompt(message);
            });
        } catch (DBException e) {
            // Failures from showing the view or running the command surface here as a dialog;
            // nothing propagates to the caller.
            DBWorkbench.getPlatformUI().showError(
                AIUIAdvancedMessages.ai_assistant_title,
                AIUIAdvancedMessages.ai_chat_open_error,
                e
            );
        }
    }
}
