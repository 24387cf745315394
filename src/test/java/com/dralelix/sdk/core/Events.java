package com.dralelix.sdk.core;

import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.shadows.ShadowLooper;

/**
 * Records what the SDK reports to a listener, in order, and waits for it while the main thread
 * runs and the simulated clock keeps pace with real time.
 */
final class Events {
    private final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
    private int next;

    /** A listener of the given interface whose every call is recorded as {method name, args...}. */
    <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "Events";
                case "provideApplicationContext":
                    return org.robolectric.RuntimeEnvironment.getApplication();
                default:
                    Object[] event = new Object[1 + (args == null ? 0 : args.length)];
                    event[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, event, 1, args.length);
                    }
                    events.add(event);
                    return null;
            }
        }));
    }

    /** Waits for the next event of that name after the last one awaited; returns its arguments. */
    Object[] await(String name) {
        return await(name, event -> true);
    }

    /** The first update of the property after the last event awaited, as its samples. */
    @SuppressWarnings("unchecked")
    java.util.List<DQData> update(String property) {
        Object[] event = await("onGinoReceivedUpdates", e -> e[2] instanceof java.util.Map && ((java.util.Map<?, ?>) e[2]).containsKey(property));
        return ((java.util.Map<String, java.util.List<DQData>>) event[2]).get(property);
    }

    /** Waits for the next event of that name that matches, after the last one awaited. */
    Object[] await(String name, java.util.function.Predicate<Object[]> matching) {
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                for (int i = next; i < events.size(); i++) {
                    if (events.get(i)[0].equals(name) && matching.test(events.get(i))) {
                        next = i + 1;
                        return events.get(i);
                    }
                }
            }
            pass(Duration.ofMillis(20));
        }
        fail("no " + name + " among " + names());
        return null;
    }

    /** Lets time pass: the main thread runs what falls due, other threads run freely. */
    static void pass(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 10) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            com.example.ginodevice.GinoDevice.deliverServiceStarts();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        synchronized (events) {
            for (Object[] event : events) {
                names.add((String) event[0]);
            }
        }
        return names;
    }
}
