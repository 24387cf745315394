/*
 * Attaches the chat plugin to a FlutterHost and checks createClient through the session lines the
 * chat UI client logs under its tag, read back with ShadowLog. Arguments come from client(), which
 * varies only the queue style. A bad queue style throws out of host.call instead of coming back as
 * an error reply.
 */
package ag.xfarm.salesforce_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ag.xfarm.example.FlutterHost;
import android.app.Activity;
import com.salesforce.android.chat.ui.ChatUIClient;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SalesforceChatPluginTest {
    private FlutterHost host;

    @Before
    public void attach() {
        host = new FlutterHost(Robolectric.buildActivity(Activity.class).setup().get());
        host.attach(new SalesforceChatPlugin());
    }

    private Map<String, Object> client(String queueStyle) {
        // Builds a mutable HashMap copy of the fixed map, with one info field and one required
        // pre-chat field.
        return new HashMap<>(Map.of(
                "orgId", "org-1", "buttonId", "button-1", "deploymentId", "deployment-1", "liveAgentPod", "pod.example",
                "defaultToMinimized", true, "disablePreChatView", false, "queueStyle", queueStyle,
                "infoFields", List.of(Map.of("label", "Name", "value", "Ada", "transcript", "Name__c")),
                "preChatFields", List.of(Map.of("label", "Email", "value", "ada@example.com", "transcript", "Email__c", "isRequired", "true"))));
    }

    @Test
    public void createClientStartsASessionWithTheGivenFields() {
        host.call("salesforce_chat", "createClient", client("EstimatedWaitTime"));
        assertEquals("success", host.call("salesforce_chat", "createClient", client("EstimatedWaitTime")).kind);
        List<ShadowLog.LogItem> sessions = ShadowLog.getLogsForTag(ChatUIClient.TAG);
        // Each of the two calls logs one session, and only the second is inspected.
        assertEquals(2, sessions.size());
        String session = sessions.get(1).msg;
        assertTrue(session, session.contains("orgId=org-1, buttonId=button-1, deploymentId=deployment-1, liveAgentPod=pod.example"));
        // Fields of the earlier call are not carried over.
        assertTrue(session, session.contains("fields=[Name=Ada (shown to agent) -> [Name__c], Email=ada@example.com (shown to agent) -> [Email__c] input 1, required]"));
        // disablePreChatView false appears as preChatView=true, and defaultToMinimized true
        // appears as minimized=true.
        assertTrue(session, session.contains("queueStyle=EstimatedWaitTime, minimized=true, preChatView=true"));
    }

    @Test
    public void rejectsAQueueStyleThatIsNoConstantAndUnknownMethods() {
        // "Fastest" matches no queue style constant, so the call throws.
        assertThrows(IllegalArgumentException.class, () -> host.call("salesforce_chat", "createClient", client("Fastest")));
        assertEquals("notImplemented", host.call("salesforce_chat", "openChat", null).kind);
    }
}
