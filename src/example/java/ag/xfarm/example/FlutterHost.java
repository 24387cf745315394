package ag.xfarm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.example.ginodevice.GinoDevice;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the Flutter host's part under Robolectric: attaches plugins with a binding on the
 * application context and an activity binding, sends Dart's method calls to the handlers the
 * channels registered, routes permission and activity results to the listeners that registered,
 * and prints every reply and every call sent back to Dart.
 */
public class FlutterHost implements BinaryMessenger, ActivityPluginBinding {
    private final Activity activity;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionsResultListeners = new ArrayList<>();
    /** Every call sent to Dart, in order. */
    public final List<MethodCall> toDart = java.util.Collections.synchronizedList(new ArrayList<>());
    private int awaited;

    public FlutterHost(Activity activity) {
        this.activity = activity;
    }

    public void attach(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), this));
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(this);
        }
    }

    /** Sends a call from Dart; the reply may come later, and is printed when it comes. */
    public Reply call(String channel, String method, Object arguments) {
        MethodCall call = new MethodCall(method, arguments);
        Reply reply = new Reply(channel + " " + call);
        handlers.get(channel).onMethodCall(call, reply);
        return reply;
    }

    /**
     * Runs what falls due on the main thread, such as calls to Dart, with the simulated clock
     * 10 ms on, and hands the services the commands they were started with, as the system does.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        GinoDevice.deliverServiceStarts();
    }

    /** Lets time pass, running the main thread. */
    public void pass(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
    }

    /**
     * Waits, running the main thread, until a call of method with arguments (any, when null) has
     * been sent to Dart after the last one awaited.
     */
    public MethodCall awaitDart(String method, Object arguments) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            synchronized (toDart) {
                for (int i = awaited; i < toDart.size(); i++) {
                    MethodCall call = toDart.get(i);
                    if (call.method.equals(method) && (arguments == null || java.util.Objects.equals(call.arguments, arguments))) {
                        awaited = i + 1;
                        return call;
                    }
                }
            }
        }
        throw new AssertionError("No " + method + " " + arguments + " sent to Dart; sent: " + toDart);
    }

    /** Answers the last permission request of the activity, as the user would. */
    public boolean answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionsResultListeners)) {
            if (listener.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)) {
                return true;
            }
        }
        return false;
    }

    /** Answers the next activity started for a result with resultCode. */
    public boolean answerActivityResult(int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            if (listener.onActivityResult(started.requestCode, resultCode, new Intent())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        System.out.println(channel + " -> Dart: " + call);
        toDart.add(call);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    @Override
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionsResultListeners.add(listener);
    }

    /** The reply to one call: success, error or notImplemented, or none yet. */
    public static class Reply implements MethodChannel.Result {
        private final String call;
        public String kind;
        public Object value;
        public String errorCode;
        public String errorMessage;

        Reply(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
            System.out.println(call + " => " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            System.out.println(call + " => error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
            System.out.println(call + " => not implemented");
        }
    }
}
