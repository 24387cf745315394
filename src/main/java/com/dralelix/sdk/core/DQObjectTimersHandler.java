/*
 * Schedules and cancels two single-shot timeouts for one DQObject, one for connect and one for
 * disconnect. Each timeout is posted on a Handler bound to a static HandlerThread. Starting a
 * timer first removes any pending copy of the same runnable, so a restart moves the deadline
 * rather than queueing a second run. When a timer fires, its runnable reports an E_TIMEOUT DQError
 * to the object's listener and then to DQManager.MAIN_INSTANCE. The disconnect runnable also first
 * marks the object and each of its units as not connected.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.DQLog;

/**
 * Owns two single-shot timeouts for one DQObject. Each kind runs on its own background
 * HandlerThread, shared by every instance, so the timeout callbacks never run on the caller's thread.
 */
class DQObjectTimersHandler {
    private static final String TAG = "DQObjectTimersHandler";

    /**
     * Default delays in milliseconds: 60000 ms for connect and 10000 ms for disconnect.
     * restartConnectTimer can use another connect delay for a single run.
     */
    private static final int T_CONNECT = 60000;
    private static final int T_DISCONNECT = 10000;

    /**
     * Each instance has its own pair of Handlers, but they post onto the shared threads, so
     * timeouts of the same kind from all objects run one at a time on one thread.
     */
    private Handler connectHandler, disconnectHandler;
    private static final HandlerThread mConnectHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQObjectTimersHandler.mConnectHandlerThread"),
            mDisconnectHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQObjectTimersHandler.mDisconnectHandlerThread");
    /**
     * Created once per instance and reused. removeCallbacks matches this exact instance, which
     * lets a restart or stop find the pending post.
     */
    private ConnectTimeoutRunnable connectRunnable = null;
    private DisconnectTimeoutRunnable disconnectRunnable = null;

    /**
     * class constructor
     */
    private DQObjectTimersHandler() {
    }

    /**
     * Both handler threads are shared by every instance and start once, so instances that are
     * dropped leave no thread behind.
     */
    static {
        mConnectHandlerThread.start();
        mDisconnectHandlerThread.start();
    }

    /**
     * Binding the Handlers here relies on the static block having already started both threads,
     * since getLooper returns null for a thread that was never started.
     */
    DQObjectTimersHandler(final DQObject o) {
        connectHandler = new Handler(mConnectHandlerThread.getLooper());
        disconnectHandler = new Handler(mDisconnectHandlerThread.getLooper());

        connectRunnable = new ConnectTimeoutRunnable(o);
        disconnectRunnable = new DisconnectTimeoutRunnable(o);
    }

    /**
     * Removing before posting keeps at most one pending run of r. For example, calling
     * startConnectTimer at 0 s and again at 30 s makes the timer fire at 90 s, not at 60 s.
     */
    private void startTimer(Handler forHandler, DQObjectTimeoutRunnable r, int ms) {
        forHandler.removeCallbacks(r);
        forHandler.postDelayed(r, ms);
    }

    void startConnectTimer() {
        DQLog.i(TAG, "startConnectTimer");
        startTimer(connectHandler, connectRunnable, T_CONNECT);
    }

    /**
     * newTimeout applies to this run only; a later startConnectTimer call goes back to T_CONNECT.
     */
    public void restartConnectTimer(final int newTimeout) {
        DQLog.i(TAG, "restartConnectTimer, newTimeout=" + newTimeout + "ms");
        startTimer(connectHandler, connectRunnable, newTimeout);
    }

    void stopConnectTimer() {
        DQLog.i(TAG, "stopConnectTimer");
        connectHandler.removeCallbacks(connectRunnable);
    }

    void startDisconnectTimer() {
        DQLog.i(TAG, "startDisconnectTimer");
        startTimer(disconnectHandler, disconnectRunnable, T_DISCONNECT);
    }

    void stopDisconnectTimer() {
        DQLog.i(TAG, "stopDisconnectTimer");
        disconnectHandler.removeCallbacks(disconnectRunnable);
    }

    /**
     * Cancels only runs that are still pending; a runnable that is already executing is not
     * interrupted.
     */
    void stopAllTimers() {
        stopConnectTimer();
        stopDisconnectTimer();
    }

    abstract class DQObjectTimeoutRunnable implements Runnable {
        protected final DQObject o;

        DQObjectTimeoutRunnable(final DQObject o) {
            this.o = o;
        }
    }

    /**
     * Runs when the connect timer expires. It reports error code E_TIMEOUT to the object's listener, if
     * one is set, and then to DQManager.
     */
    class ConnectTimeoutRunnable extends DQObjectTimeoutRunnable {
        ConnectTimeoutRunnable(final DQObject o) {
            super(o);
        }

        @Override
        public void run() {
            // Unlike the disconnect timeout, this one changes no connected flags before notifying.
            final DQError e = new DQError(DQError.E_TIMEOUT, "DQObject.connect()");
            if (o.listener != null) {
                o.listener.onConnectionFailed(e);
            }
            DQManager.MAIN_INSTANCE.onObjectConnectionFail(o, e);
        }
    }

    class DisconnectTimeoutRunnable extends DQObjectTimeoutRunnable {
        DisconnectTimeoutRunnable(final DQObject o) {
            super(o);
        }

        @Override
        public void run() {
            // Flags are cleared before any callback, so the listener and DQManager already see the
            // object and its units as disconnected.
            for (DQUnit unit : o.dralelixUnits) {
                unit.connected = false;
            }
            o.connected = false;

            final DQError e = new DQError(DQError.E_TIMEOUT, "DQObject.disconnect()");
            if (o.listener != null) {
                o.listener.onDisconnection();
                o.listener.onErrorOccurred(e);
            }
            DQManager.MAIN_INSTANCE.onObjectDisconnected(o, e);
        }
    }

}
