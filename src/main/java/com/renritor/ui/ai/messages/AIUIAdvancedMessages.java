package com.renritor.ui.ai.messages;

import org.eclipse.osgi.util.NLS;

/**
 * Eclipse NLS message holder for the AI commands: each field is filled from the bundle key of the
 * same name.
 */
public final class AIUIAdvancedMessages extends NLS {
    private static final String BUNDLE_NAME = "com.renritor.ui.ai.messages.AIUIAdvancedMessages"; //$NON-NLS-1$

    public static String ai_assistant_title;
    public static String ai_chat_open_error;

    static {
        // This runs once at class load. Every public static String field must match a key in the
        // properties bundle named BUNDLE_NAME.
        NLS.initializeMessages(BUNDLE_NAME, AIUIAdvancedMessages.class);
    }

    private AIUIAdvancedMessages() {
    }
}
