// Stand-in for the host's AI chat message: who says it and what.
package org.jkiss.dbeaver.model.ai;

public record AIMessage(String role, String content) {
    public static AIMessage userMessage(String content) {
        return new AIMessage("user", content);
    }
}
