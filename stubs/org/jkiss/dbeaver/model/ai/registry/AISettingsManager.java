// Stand-in for the host's AI settings; AI is disabled by the system property ai.disabled=true.
package org.jkiss.dbeaver.model.ai.registry;

public final class AISettingsManager {
    private static final AISettingsManager instance = new AISettingsManager();

    private AISettingsManager() {
    }

    public static AISettingsManager getInstance() {
        return instance;
    }

    public AISettings getSettings() {
        return new AISettings(Boolean.getBoolean("ai.disabled"));
    }

    public record AISettings(boolean isAiDisabled) {
    }
}
