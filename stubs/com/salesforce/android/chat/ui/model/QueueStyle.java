// Stand-in for the Salesforce chat SDK (not served; a chat service): how the queue is shown.
package com.salesforce.android.chat.ui.model;

public enum QueueStyle {
    EstimatedWaitTime
}
