// Stand-in for the host's AI prompt type: an object that writes a conversation's system prompt.
package org.jkiss.dbeaver.model.ai.prompt;

public interface AIPromptGenerator {
    String generatePrompt();
}
