/*
 * Streams a firmware image to a bootloader in fixed-size fragments, then runs a short closing
 * handshake. The constructor starts a handler thread that calls requestWriteData. That method
 * launches an AsyncTask that sends each fragment and blocks on the shared lock until the ack or
 * nak callback updates mProtocolState and notifies, or until the wait times out. Once every byte
 * is acknowledged it sends a bootloader-state message. Each later ack advances through PROTECTING
 * and DISCONNECTING until the manager is set to IdleState and told the firmware was written.
 */
package com.dralelix.sdk.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.DQLog;

import java.util.Date;

class WritingState extends DQV2ProtocolManagerState {
    private static final String TAG = "WritingState";
    /**
     * Milliseconds the write loop waits for an ack or nak to each fragment before stopping with a
     * Timeout error.
     */
    final static int T_WRITE = 2000;
    private final static byte[] PREAMBLE = {68, 81};
    /**
     * Monitor shared by the write loop and the ack/nak callbacks; the loop gives it up only inside
     * lock.wait, so the callbacks' notify lands while a fragment is outstanding.
     */
    private final Object lock = new Object();

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    enum WriteState {
        WRITE,
        WRITING,
        WRITE_ERROR,
        WAITING_FOR_WRITE_ACK,
        WRITE_COMPLETED,
        SENDING_BOOTLOADER_STATE,
        PROTECTING,
        DISCONNECTING
    }

    /**
     * Drives both the write loop and the ack handler; it starts as null, so the constructor's
     * posted task normally takes the requestWriteData branch.
     */
    private WriteState mProtocolState;
    /**
     * Largest fragment payload; a 150-byte image goes out as 64, 64 and 22 bytes, reporting
     * progress 64/150, 128/150 and 150/150.
     */
    private int MAX_FW_FRAGMENT_LENGTH = 64;
    ConnectionContract.ConnectMode ginoConnectMode = SharedObjects.MAIN_INSTANCE.getConnectMode();

    WritingState(DQV2ProtocolManager protocolManager, final byte[] firmware) {
        super(protocolManager);

        mHandlerThread = new HandlerThread("com.dralelix.sdk.core.ReadyState.mHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        postToHandler(new Runnable() {
            @Override
            public void run() {
                if (mProtocolState != WriteState.WRITING) {
                    requestWriteData(firmware);
                } else {
                    lock.notify();
                }
            }
        });
    }

    @Override
    boolean onAckAuthBootloaderReceived(AckMessage ackMessage) {
        if (mProtocolState == WriteState.SENDING_BOOTLOADER_STATE) {
            ProtectingMessage protecting = new ProtectingMessage();
            mProtocolManager.sendMessageBootloader(protecting);
            mProtocolState = WriteState.PROTECTING;
        } else if (mProtocolState == WriteState.PROTECTING) {
            mProtocolState = WriteState.DISCONNECTING;
            DisconnectMessage bm = new DisconnectMessage();
            mProtocolManager.sendMessageBootloader(bm);
        } else if (mProtocolState == WriteState.DISCONNECTING) {
            mProtocolManager.setState(new IdleState(mProtocolManager));
            mProtocolManager.onFirmwareWritten();
        } else {
            //other acks received while in bootloader write
            mProtocolState = WriteState.WRITING;
            // The loop reads the state after waking; had it stayed WAITING_FOR_WRITE_ACK the loop
            // would report a timeout instead of moving on.
            synchronized (lock) {
                lock.notify();
            }
        }
        return false;
    }

    @Override
    boolean onNakAuthBootloaderReceived(NakMessage nakMessage) {
        //firmware write failed
        mProtocolState = WriteState.WRITE_ERROR;
        synchronized (lock) {
            lock.notify();
        }
        return false;
    }

    /**
     * Returns false when there is no handler, otherwise whether the handler queued the runnable.
     */
    private boolean postToHandler(Runnable runnable) {
        if (mHandler != null) {
            return mHandler.post(runnable);
        } else
            return false;
    }

    /**
     * Returns true as soon as the AsyncTask is started, so the result only says the write began;
     * success or failure arrives later through the manager callbacks.
     */
    boolean requestWriteData(final byte[] firmware) {
        synchronized (lock) {
            mProtocolState = WriteState.WRITING;

            new AsyncTask<byte[], Void, Void>() {
                @Override
                protected Void doInBackground(byte[]... firmware) {
                    // requestWriteData still holds the lock while calling execute, so this block
                    // can start only after that method returns.
                    synchronized (lock) {
                        byte[] fmw = firmware[0];

                        long timeCheckBuffer = (new Date()).getTime();
                        Error error = null;
                        // True after one resend of the current fragment. It is cleared each time a
                        // fragment goes out in WRITING state, so a fragment is sent at most twice
                        // before a second nak aborts.
                        boolean performRetransmission = false;

                        //feed writer
                        int currWriteIndex = 0;
                        // The loop can leave early on a second consecutive nak, a timeout, or a
                        // state other than WRITING or WRITE_ERROR at the top, leaving
                        // currWriteIndex short of the length.
                        while (currWriteIndex < fmw.length) {
                            // check the state
                            if (mProtocolState == WriteState.WRITING || mProtocolState == WriteState.WRITE_ERROR) {
                                if (mProtocolState == WriteState.WRITE_ERROR) {
                                    if (!performRetransmission) {
                                        performRetransmission = true;
                                        DQLog.d(TAG, "Retransmitting... WRITE_ERROR -> WRITING");
                                        mProtocolState = WriteState.WRITING;
                                    } else {
                                        DQLog.d(TAG, "Retransmission error, bailing out! :( WRITE_ERROR -> IDLE");
                                        error = new Error("Retransmission error");
                                        mProtocolManager.setState(new IdleState(mProtocolManager));
                                        break;
                                    }
                                } else {
                                    performRetransmission = false;
                                }

                                // send data
                                int bytesToSend = Math.min(fmw.length - currWriteIndex, MAX_FW_FRAGMENT_LENGTH);
                                DataWriteFWMessage data_write = new DataWriteFWMessage(bytesToSend, fmw, currWriteIndex);
                                // Set before sending so that a callback's change to WRITING or
                                // WRITE_ERROR is what tells the loop a reply came.
                                mProtocolState = WriteState.WAITING_FOR_WRITE_ACK;
                                mProtocolManager.sendMessageBootloader(data_write);

                                // lock.wait releases the lock so the callbacks can enter it; after
                                // an interrupt the state is checked just as after a timeout.
                                try {
                                    // wait a response
                                    lock.wait(T_WRITE);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // No callback changed the state within T_WRITE, so nothing more is
                                // sent.
                                if (mProtocolState == WriteState.WAITING_FOR_WRITE_ACK) {
                                    DQLog.d(TAG, "Timeout, aborting...");
                                    error = new Error("Timeout");
                                    break;
                                }

                                // The index is not advanced, so the next pass resends the fragment
                                // starting at currWriteIndex.
                                if (mProtocolState == WriteState.WRITE_ERROR) {
                                    DQLog.d(TAG, "Got NAK while writing");
                                    continue;
                                }
                                currWriteIndex += bytesToSend;

                                mProtocolManager.onWriteProgress(currWriteIndex, fmw.length);
                            } else {
                                break;
                            }
                        }

                        long elapsedTime = (new Date()).getTime() - timeCheckBuffer;
                        // A short index means failure; error is still null when the loop left
                        // through the state check rather than a timeout or second nak.
                        if (currWriteIndex < fmw.length) {
                            DQLog.d(TAG, "Error during write! Going IDLE");
                            mProtocolManager.onWriteCompletedWithError(error);
                        } else {
                            DQLog.d(TAG, "Write ended correctly! Going IDLE");
                            // firmware write completed
                            mProtocolState = WriteState.SENDING_BOOTLOADER_STATE;
                            BootloaderStateOkMessage bm = new BootloaderStateOkMessage();
                            mProtocolManager.sendMessageBootloader(bm);
                        }
                        // Runs after either outcome; the thread's one posted task has already run.
                        mHandlerThread.quit();
                        return null;
                    }
                }
            }.execute(firmware);
            return true;
        }
    }
}
