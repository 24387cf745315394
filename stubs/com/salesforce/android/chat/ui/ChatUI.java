// Stand-in for the Salesforce chat SDK (not served; a chat service): makes a chat client from a
// configuration and hands it on when it is ready.
package com.salesforce.android.chat.ui;

import android.content.Context;

public class ChatUI {
    private final ChatUIConfiguration configuration;

    private ChatUI(ChatUIConfiguration configuration) {
        this.configuration = configuration;
    }

    public static ChatUI configure(ChatUIConfiguration configuration) {
        return new ChatUI(configuration);
    }

    public ClientResult createClient(Context context) {
        return new ClientResult(new ChatUIClient(configuration));
    }

    /** The client once made; onResult hands it to the handler. */
    public static class ClientResult {
        private final ChatUIClient client;

        ClientResult(ChatUIClient client) {
            this.client = client;
        }

        public ClientResult onResult(ResultHandler handler) {
            handler.handleResult(this, client);
            return this;
        }
    }

    public interface ResultHandler {
        void handleResult(ClientResult operation, ChatUIClient client);
    }
}
