// Stand-in for the Salesforce chat SDK (not served; a chat service): how the chat UI is set up.
package com.salesforce.android.chat.ui;

import com.salesforce.android.chat.core.ChatConfiguration;
import com.salesforce.android.chat.ui.model.QueueStyle;

/**
 * Holds the builder itself, not copies of its settings, so builder calls after build still change
 * this configuration; toString shows the pre-chat view as on unless disabled.
 */
public class ChatUIConfiguration {
    private final Builder builder;

    private ChatUIConfiguration(Builder builder) {
        this.builder = builder;
    }

    @Override
    public String toString() {
        return builder.chatConfiguration + ", avatar=" + builder.avatar + ", queueStyle=" + builder.queueStyle
                + ", minimized=" + builder.defaultToMinimized + ", preChatView=" + !builder.disablePreChatView;
    }

    public static class Builder {
        private int avatar;
        private ChatConfiguration chatConfiguration;
        private QueueStyle queueStyle;
        private boolean defaultToMinimized;
        private boolean disablePreChatView;

        public Builder chatBotAvatar(int avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder chatConfiguration(ChatConfiguration chatConfiguration) {
            this.chatConfiguration = chatConfiguration;
            return this;
        }

        public Builder queueStyle(QueueStyle queueStyle) {
            this.queueStyle = queueStyle;
            return this;
        }

        public Builder defaultToMinimized(boolean defaultToMinimized) {
            this.defaultToMinimized = defaultToMinimized;
            return this;
        }

        public Builder disablePreChatView(boolean disablePreChatView) {
            this.disablePreChatView = disablePreChatView;
            return this;
        }

        public ChatUIConfiguration build() {
            return new ChatUIConfiguration(this);
        }
    }
}
