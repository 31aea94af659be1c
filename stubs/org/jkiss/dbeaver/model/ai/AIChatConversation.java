// Stand-in for the host's AI chat conversation: title, prompt, earlier messages and data source.
package org.jkiss.dbeaver.model.ai;

import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptGenerator;

public class AIChatConversation {
    private final String title;
    private final AIPromptGenerator prompt;
    private final List<AIMessage> messages;
    private final DBPDataSourceContainer dataSourceContainer;
    private AIContextSettings customSettings;

    public AIChatConversation(String title, AIPromptGenerator prompt, List<AIMessage> messages, DBPDataSourceContainer dataSourceContainer) {
        this.title = title;
        this.prompt = prompt;
        this.messages = messages;
        this.dataSourceContainer = dataSourceContainer;
    }

    public String getTitle() {
        return title;
    }

    public AIPromptGenerator getPrompt() {
        return prompt;
    }

    public List<AIMessage> getMessages() {
        return messages;
    }

    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }

    public void setCustomSettings(AIContextSettings customSettings) {
        this.customSettings = customSettings;
    }
}
