// Stand-in for the Salesforce chat SDK (not served; a chat service): the configuration of a chat
// session, holding what the plugin gives it.
package com.salesforce.android.chat.core;

import com.salesforce.android.chat.core.model.ChatUserData;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the four identifiers and a copy of the builder's field list, taken when chatUserData is
 * called, and reports them only through toString; build checks nothing.
 */
public class ChatConfiguration {
    private final String orgId;
    private final String buttonId;
    private final String deploymentId;
    private final String liveAgentPod;
    private final List<ChatUserData> chatUserData;

    private ChatConfiguration(Builder builder) {
        orgId = builder.orgId;
        buttonId = builder.buttonId;
        deploymentId = builder.deploymentId;
        liveAgentPod = builder.liveAgentPod;
        chatUserData = builder.chatUserData;
    }

    @Override
    public String toString() {
        return "orgId=" + orgId + ", buttonId=" + buttonId + ", deploymentId=" + deploymentId
                + ", liveAgentPod=" + liveAgentPod + ", fields=" + chatUserData;
    }

    public static class Builder {
        private final String orgId;
        private final String buttonId;
        private final String deploymentId;
        private final String liveAgentPod;
        private List<ChatUserData> chatUserData = new ArrayList<>();

        public Builder(String orgId, String buttonId, String deploymentId, String liveAgentPod) {
            this.orgId = orgId;
            this.buttonId = buttonId;
            this.deploymentId = deploymentId;
            this.liveAgentPod = liveAgentPod;
        }

        public Builder chatUserData(List<ChatUserData> chatUserData) {
            this.chatUserData = new ArrayList<>(chatUserData);
            return this;
        }

        public ChatConfiguration build() {
            return new ChatConfiguration(this);
        }
    }
}
