// Stand-in for the Salesforce chat SDK (not served; a chat service): one field sent with a chat.
package com.salesforce.android.chat.core.model;

import java.util.Arrays;

public class ChatUserData {
    private final String label;
    private final Object value;
    private final boolean displayedToAgent;
    private final String[] transcriptFields;

    public ChatUserData(String label, Object value, boolean displayedToAgent, String[] transcriptFields) {
        this.label = label;
        this.value = value;
        this.displayedToAgent = displayedToAgent;
        this.transcriptFields = transcriptFields;
    }

    @Override
    public String toString() {
        return label + "=" + value + (displayedToAgent ? " (shown to agent)" : "")
                + " -> " + Arrays.toString(transcriptFields);
    }
}
