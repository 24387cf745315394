/*
 * Flutter plugin with one channel method, "createClient", that builds a Salesforce chat setup from
 * Dart arguments and starts a chat session. Attaching to the engine registers the channel and
 * keeps the application context, and the activity callbacks keep the companion's activity field
 * current. On createClient, info fields and pre-chat fields become chat user data in the chat
 * configuration. That configuration is wrapped in a UI configuration with the queue style and view
 * flags, and the client is created asynchronously. The activity, field lists and queue style live
 * in the companion object, so every plugin instance shares them.
 */
package ag.xfarm.salesforce_chat

import android.app.Activity
import android.content.Context
import android.text.InputType
import androidx.appcompat.app.AppCompatDelegate
import com.example.salesforce_chat.R
import com.salesforce.android.chat.core.ChatConfiguration
import com.salesforce.android.chat.core.model.ChatUserData
import com.salesforce.android.chat.ui.ChatUI
import com.salesforce.android.chat.ui.ChatUIConfiguration
import com.salesforce.android.chat.ui.model.PreChatTextInputField
import com.salesforce.android.chat.ui.model.QueueStyle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class SalesforceChatPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * The channel name must match the one used on the Dart side; the application context, not an
     * activity, is used later to create the client.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "salesforce_chat")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // This runs on every call, including unknown methods, before the method name is checked.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        if (call.method == "createClient") {
            // The lists are shared and reused across calls, so without clearing, a second
            // createClient would send the earlier fields again.
            fieldsList.clear()
            preChatFieldsList.clear()

            // The casts are unchecked; a missing key or a value of the wrong type throws here,
            // before any configuration is built or any result is sent.
            val arguments = call.arguments as HashMap<String, Any>

            val infoFields = arguments["infoFields"] as List<Map<String, Any>>
            val preChatFields = arguments["preChatFields"] as List<Map<String, Any>>

            val orgId = arguments["orgId"] as String
            val buttonId = arguments["buttonId"] as String
            val deploymentId = arguments["deploymentId"] as String
            val liveAgentPod = arguments["liveAgentPod"] as String
            val defaultToMinimized = arguments["defaultToMinimized"] as Boolean
            val disablePreChatView = arguments["disablePreChatView"] as Boolean
            val queueStyleName = arguments["queueStyle"] as String

            val builder = ChatConfiguration.Builder(orgId, buttonId, deploymentId, liveAgentPod)

            // Each info field keeps its raw value; a missing label or transcript key becomes the
            // text "null" through toString.
            infoFields.forEach { currentField ->
                fieldsList.add(
                    ChatUserData(
                        currentField["label"].toString(),
                        currentField["value"],
                        true,
                        arrayOf(currentField["transcript"].toString())
                    )
                )
            }

            preChatFields.forEach { currentField ->
                val isRequired = currentField["isRequired"] == "true"
                preChatFieldsList.add(
                    PreChatTextInputField.Builder()
                        .displayedToAgent(true)
                        .mapToChatTranscriptFieldName(currentField["transcript"].toString())
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .required(isRequired)
                        .build(
                            currentField["value"].toString(),
                            currentField["label"].toString()
                        )
                )
            }

            // Info fields come before pre-chat fields in the combined list.
            builder.chatUserData(fieldsList + preChatFieldsList)

            val configuration = builder.build()

            // valueOf needs the exact enum constant name and throws IllegalArgumentException
            // otherwise; the chosen style stays in the companion after the call.
            queueStyle = QueueStyle.valueOf(queueStyleName)

            val chatUIConfiguration =
                ChatUIConfiguration.Builder()
                    .chatBotAvatar(R.drawable.agent_avatar)
                    .chatConfiguration(configuration)
                    .queueStyle(queueStyle)
                    .defaultToMinimized(defaultToMinimized)
                    .disablePreChatView(disablePreChatView)
                    .build()

            // The session starts with whatever activity is attached when the client becomes ready,
            // and Dart is answered then.
            ChatUI.configure(chatUIConfiguration).createClient(context).onResult { _, chatUIClient -> chatUIClient.startChatSession(activity); result.success(null) }
        } else {
            // Any method name other than createClient is reported to Dart as not implemented.
            result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * While detached for a configuration change the activity is null, so a client that becomes
     * ready in that window starts its session with null.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Only the handler is removed; the companion's activity, field lists and queue style stay as
     * they were.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    companion object {
        /**
         * Exposes the field as a static accessor to Java callers.
         */
        @JvmStatic
        internal var activity: Activity? = null
        internal var fieldsList: MutableList<ChatUserData> = ArrayList()
        internal var preChatFieldsList: MutableList<ChatUserData> = ArrayList()
        /**
         * Holds the default until the first successful createClient overwrites it.
         */
        internal var queueStyle: QueueStyle = QueueStyle.EstimatedWaitTime
    }
}
