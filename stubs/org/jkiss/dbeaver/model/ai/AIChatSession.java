// Stand-in for the host's AI chat session; the stand-in keeps no history across conversations.
package org.jkiss.dbeaver.model.ai;

public class AIChatSession {
}
