// Stand-in for the Salesforce chat SDK (not served; a chat service): a text field asked for
// before a chat starts.
package com.salesforce.android.chat.ui.model;

import com.salesforce.android.chat.core.model.ChatUserData;

/**
 * Hands ChatUserData the label, value, agent flag and a one-element array of the transcript field
 * name, which is null if never set; toString adds input type and required.
 */
public class PreChatTextInputField extends ChatUserData {
    private final int inputType;
    private final boolean required;

    private PreChatTextInputField(Builder builder, String value, String label) {
        super(label, value, builder.displayedToAgent, new String[] {builder.transcriptFieldName});
        inputType = builder.inputType;
        required = builder.required;
    }

    @Override
    public String toString() {
        return super.toString() + " input " + inputType + (required ? ", required" : "");
    }

    public static class Builder {
        private boolean displayedToAgent;
        private String transcriptFieldName;
        private int inputType;
        private boolean required;

        public Builder displayedToAgent(boolean displayedToAgent) {
            this.displayedToAgent = displayedToAgent;
            return this;
        }

        public Builder mapToChatTranscriptFieldName(String transcriptFieldName) {
            this.transcriptFieldName = transcriptFieldName;
            return this;
        }

        public Builder inputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public Builder required(boolean required) {
            this.required = required;
            return this;
        }

        public PreChatTextInputField build(String value, String label) {
            return new PreChatTextInputField(this, value, label);
        }
    }
}
