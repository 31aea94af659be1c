// Stand-in for the host's context settings of one conversation.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class AIContextSettingsChatConversation implements AIContextSettings {
    private final AIChatConversation conversation;
    private DBPDataSourceContainer dataSourceContainer;

    public AIContextSettingsChatConversation(AIChatSession session, AIChatConversation conversation) {
        this.conversation = conversation;
    }

    /**
     * Takes the conversation's data source and its defaults as the context.
     */
    public void loadDataSourceDefaults() {
        dataSourceContainer = conversation.getDataSourceContainer();
    }

    @Override
    public String toString() {
        return dataSourceContainer == null
            ? "no data source defaults"
            : "defaults of data source '" + dataSourceContainer.getName() + "'";
    }
}
