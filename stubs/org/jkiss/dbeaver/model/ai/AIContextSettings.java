// Stand-in for the host's AI context settings: what the AI is told about the database.
package org.jkiss.dbeaver.model.ai;

public interface AIContextSettings {
}
