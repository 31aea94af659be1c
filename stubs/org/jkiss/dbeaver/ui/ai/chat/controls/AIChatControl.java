// Stand-in for the host's AI chat control: a transcript of the conversation; the AI completion service is not rebuilt.
package org.jkiss.dbeaver.ui.ai.chat.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIChatConversation;
import org.jkiss.dbeaver.model.ai.AIChatSession;
import org.jkiss.dbeaver.model.ai.AIContextSettings;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.ui.ai.chat.AIChatControllerBase;

public class AIChatControl extends Composite {
    private final AIChatControllerBase controller;
    private final AIChatSession chatSession = new AIChatSession();
    private final Text transcript;
    private AIContextSettings completionSettings;

    public AIChatControl(Composite parent, AIChatControllerBase controller) {
        super(parent, SWT.NONE);
        this.controller = controller;
        setLayout(new FillLayout());
        transcript = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
    }

    public AIChatSession getChatSession() {
        return chatSession;
    }

    /**
     * Runs the command in place of any running one; the stand-in runs nothing in the background.
     */
    public void executeReplacingCommand(Command command) throws DBException {
        command.run();
    }

    /**
     * Shows the conversation's title, the prompt its prompt object writes and its earlier messages.
     */
    public void selectConversation(AIChatConversation conversation) throws DBException {
        completionSettings = null;
        transcript.setText(conversation.getTitle() + "\n\n" + conversation.getPrompt().generatePrompt() + "\n");
        conversation.getMessages().forEach(message -> transcript.append("\n" + message.role() + ": " + message.content() + "\n"));
    }

    public void setCompletionSettings(AIContextSettings settings) {
        completionSettings = settings;
    }

    /**
     * Adds the message with the context it would be completed in.
     */
    public void submitPrompt(AIMessage message) {
        AIContextSettings settings = completionSettings != null ? completionSettings : controller.getContextSettings();
        transcript.append("\n" + message.role() + ": " + message.content() + "\n\nContext: " + settings
            + "\n(No AI completion service in this build: no answer follows.)\n");
    }

    @FunctionalInterface
    public interface Command {
        void run() throws DBException;
    }
}
