/*
 * Starts the Gino SDK's GinoManager the way an app does, with Bluetooth installed first and every
 * listener call recorded by an Events instance. discover and connect run the usual sequence: start
 * discovery, let the device advertise, wait for its callback, then connect and wait until the
 * connection is established. askedAgainDuringInit builds the bench so that a second thread calls
 * the start function again while initialization is still reporting. It fails if that thread throws
 * or does not finish within five seconds.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertNull;

import android.app.Application;
import com.example.ginodevice.GinoDevice;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import org.robolectric.RuntimeEnvironment;

/** A started GinoManager, as an app starts it, with Gino stand-ins around it. */
final class GinoBench {
    /**
     * Developer key shared by the manager and any device built with it, so application
     * authentication succeeds.
     */
    static final String KEY = "developer-key-of-the-test";
    static final String BOOTLOADER_KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";
    /**
     * The Robolectric application, which GinoDevice.installBluetooth prepares before the manager
     * starts.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final Events events = new Events();
    final GinoManagerListener listener = events.listener(GinoManagerListener.class);
    final GinoManager manager;

    /** Starts GinoManager with the test's keys, as an app does. */
    static final Function<GinoManagerListener, GinoManager> START = listener ->
            GinoManager.getSharedInstance(RuntimeEnvironment.getApplication(), listener, null, KEY, BOOTLOADER_KEY, 0);

    /**
     * Bluetooth must be installed before start runs, because the manager is created inside this
     * constructor.
     */
    GinoBench(Function<GinoManagerListener, GinoManager> start) {
        GinoDevice.installBluetooth(app);
        manager = start.apply(listener);
    }

    GinoBench() {
        this(START);
    }

    /**
     * A bench whose manager start makes, while, as init reports, another thread gets the manager
     * through start too and runs command on it; that thread must throw nothing.
     */
    static GinoBench askedAgainDuringInit(Function<GinoManagerListener, GinoManager> start,
                                          Consumer<GinoManager> command) throws Exception {
        // Completes with null on success or with the throwable, so the caller can wait on a single
        // result.
        CompletableFuture<Throwable> thrown = new CompletableFuture<>();
        // Held in an array so the proxy's own handler can pass itself back into start.
        GinoManagerListener[] first = new GinoManagerListener[1];
        first[0] = (GinoManagerListener) Proxy.newProxyInstance(GinoManagerListener.class.getClassLoader(),
                new Class<?>[]{GinoManagerListener.class}, (proxy, m, a) -> {
                    if (m.getName().equals("onGinoManagerInit")) {
                        // The second call must come from another thread while the init callback is
                        // still running.
                        Thread other = new Thread(() -> {
                            try {
                                command.accept(start.apply(first[0]));
                                thrown.complete(null);
                            } catch (Throwable t) {
                                thrown.complete(t);
                            }
                        });
                        other.start();
                        // Blocks the init callback for up to 500 ms, so the second start happens
                        // during initialization.
                        other.join(500);
                    }
                    // Every other listener call falls through to the shared default handler.
                    return GinoConfigurationTest.nothing(proxy, m, a);
                });
        GinoBench bench = new GinoBench(listener -> {
            // The first start uses the proxy, whose init callback launches the second thread; the
            // bench listener is then passed in the second call.
            start.apply(first[0]);
            return start.apply(listener);
        });
        // Waits up to five seconds; null means the other thread ran its command without throwing.
        assertNull(thrown.get(5, TimeUnit.SECONDS));
        return bench;
    }

    static GinoDevice device(String name, int serial, int company, String key) {
        // The low 16 bits of the serial end the address: serial 0x1A2B gives 00:11:22:33:1A:2B.
        return new GinoDevice(name, serial, company, key, BOOTLOADER_KEY, String.format("00:11:22:33:%02X:%02X", serial >> 8 & 0xFF, serial & 0xFF));
    }

    Gino discover(GinoDevice device, ConnectionContract.Advertisement advertisement) {
        manager.startDiscovery(advertisement);
        // The 100 ms let the scan start before the device advertises, so the advertisement is not
        // missed.
        Events.pass(Duration.ofMillis(100));
        device.advertise();
        // Argument 1 of onGinoDiscovered is the Gino; await returns the first discovery after the
        // last event awaited.
        return (Gino) events.await("onGinoDiscovered")[1];
    }

    Gino connect(GinoDevice device, ConnectionContract.ConnectMode mode) {
        // The advertisement kind must match the mode, so a bootloader connect looks for a
        // bootloader advertisement.
        Gino gino = discover(device, mode == ConnectionContract.ConnectMode.BOOTLOADER
                ? ConnectionContract.Advertisement.BOOTLOADER : ConnectionContract.Advertisement.APPLICATION);
        // Discovery stops before connecting, and only onConnectionEstablishedForGino counts as
        // success.
        manager.stopDiscovery();
        manager.connectToGino(gino, mode);
        events.await("onConnectionEstablishedForGino");
        return gino;
    }
}
