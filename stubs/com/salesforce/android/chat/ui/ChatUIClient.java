// Stand-in for the Salesforce chat SDK (not served; a chat service): starting a session logs it,
// with its configuration and fields, in place of opening the chat screen.
package com.salesforce.android.chat.ui;

import android.app.Activity;
import android.util.Log;

public class ChatUIClient {
    public static final String TAG = "ChatUIClient";
    private final ChatUIConfiguration configuration;

    ChatUIClient(ChatUIConfiguration configuration) {
        this.configuration = configuration;
    }

    public void startChatSession(Activity activity) {
        Log.i(TAG, "chat session started on " + activity + ": " + configuration);
    }
}
