package com.dralelix.sdk.core;

import com.dralelix.sdk.core.gino.CommandOperation;
import com.dralelix.sdk.core.gino.CommandOperationHelper;
import com.dralelix.sdk.core.gino.CommandsComponent;
import com.dralelix.sdk.utils.DelegateUtils;
import com.dralelix.sdk.utils.UnsignedUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Builds the SDF BT M commands and sends them through the command helper. Every response handler
 * reads fixed offsets from index 1 onward and never looks at byte 0.
 */
public class SdfBtmCommandComponent extends CommandsComponent<SdfBtmGinoManager> {

    public SdfBtmCommandComponent(SdfBtmGinoManager sdfBtmGinoManager, CommandOperationHelper commandOperationHelper) {
        super(sdfBtmGinoManager, commandOperationHelper);
    }

    /**
     * Check for error.
     *
     * @param response the response buffer
     * @return true if the status byte of the response is not zero
     */
    private boolean isErrorResponse(ByteBuffer response) {
        // Byte 1 is the status byte. Any non-zero value counts as an error, so delegates given
        // this result get true on failure.
        return response.get(1) != 0x0;
    }

    /**
     * Gracefully release the Gino connection.
     */
    public void gracefullyRelease(final DelegateUtils.CompletionDelegate<Boolean> delegate) {
        CommandOperation operation = new CommandOperation(SdfBtmContract.SdfBtmProtocolFunction.CONNECTION_GRACEFULLYRELEASE, new CommandsComponent.SendCommandResponseCompletionDelegate() {
            @Override
            public void onCompletion(ByteBuffer byteBuffer) {
                // The delegate receives true when the release failed and false when it succeeded.
                delegate.onCompletion(isErrorResponse(byteBuffer));
            }
        });
        commandHelper.dispatchCommandOperation(operation);
    }

    /**
     * Return the status of each flash slot.
     *
     * @param delegate the sdf bt delegate to handle the response data.
     *                 0x0: empty, 0x1: not empty and 0xF0: not available.
     */
    public void getFlashStatus(final DelegateUtils.CompletionDelegate<SdfBtmContract.ExternalFlashStatus[]> delegate) {
        CommandOperation operation = new CommandOperation(SdfBtmContract.SdfBtmProtocolFunction.FLASH_GETSTATUS, new CommandsComponent.SendCommandResponseCompletionDelegate() {
            @Override
            public void onCompletion(ByteBuffer byteBuffer) {
                // The slot count is read as a signed byte, so counts up to 127 come through as
                // they are. One status byte per slot follows at offsets 2 to numSlots + 1.
                short numSlots = byteBuffer.get(1);
                SdfBtmContract.ExternalFlashStatus[] slotStatus = new SdfBtmContract.ExternalFlashStatus[numSlots];
                for (int slot = 0; slot < slotStatus.length; slot++) {
                    // Status codes that no constant matches are reported as NOTAVAILABLE.
                    slotStatus[slot] = SdfBtmContract.ExternalFlashStatus.findByValue(byteBuffer.get(slot + 2));
                }

                delegate.onCompletion(slotStatus);
            }
        });

        commandHelper.dispatchCommandOperation(operation);
    }

    /**
     * Erase the requested flash slot.
     *
     * @param slot the slot to erase
     * @param delegate the erase delegate to handle the two values of the response
     */
    public void flashErasePartition(final short slot, final DelegateUtils.CompletionDelegate2<Short, Short> delegate) {
        // The slot goes out as a single byte, so only its low 8 bits are sent. For example, slot
        // 257 is sent as 1.
        CommandOperation operation = new CommandOperation(SdfBtmContract.SdfBtmProtocolFunction.FLASH_ERASE, (byte) slot, new CommandsComponent.SendCommandResponseCompletionDelegate() {
            @Override
            public void onCompletion(ByteBuffer byteBuffer) {
                short partition = byteBuffer.get(1);
                // This local hides the parameter, so the delegate gets the slot echoed in the
                // response, not the one requested.
                short slot = byteBuffer.get(2);
                delegate.onCompletion(partition, slot);
            }
        });

        commandHelper.dispatchCommandOperation(operation);
    }

    /**
     * Return two bytes NUM_SLOTS and NUM_PARTITIONS respectively
     *
     * @param slot the slot to retrieve the data from
     * @param delegate the partition delegate to handle the response data
     */
    public void getFlashDataForPartition(final short slot, final DelegateUtils.CompletionDelegate2<Short, Short> delegate) {
        CommandOperation operation = new CommandOperation(SdfBtmContract.SdfBtmProtocolFunction.FLASH_GETDATA, (byte) slot, new CommandsComponent.SendCommandResponseCompletionDelegate() {
            @Override
            public void onCompletion(ByteBuffer byteBuffer) {
                short slots = byteBuffer.get(1);
                short partitions = byteBuffer.get(2);
                delegate.onCompletion(slots, partitions);
            }
        });

        commandHelper.dispatchCommandOperation(operation);
    }

    /**
     * Start or stop storing the log records in the requested flash memory slot.
     *
     * @param slot the slot
     * @param command the start/stop command
     * @param delegate receives the slot and the mode read from the response
     */
    public void startStopFlashDataPartition(final short slot, short command, final DelegateUtils.CompletionDelegate2<Short, SdfBtmContract.DataLogMode> delegate) {
        // The slot and the command are each cut to their low byte, in that order.
        CommandOperation operation = new CommandOperation(SdfBtmContract.SdfBtmProtocolFunction.FLASH_STARTSTOPDATA, new byte[] {
                (byte) slot, (byte) command
        }, new CommandsComponent.SendCommandResponseCompletionDelegate() {
            @Override
            public void onCompletion(ByteBuffer byteBuffer) {
                short slot = byteBuffer.get(1);
                UnsignedUtils.getUnsignedByte(byteBuffer, 3);
                // Byte 2 is mapped to a mode. Unknown codes become UNKNOWN.
                SdfBtmContract.DataLogMode mode = SdfBtmContract.DataLogMode.findByValue(byteBuffer.get(2));
                delegate.onCompletion(slot, mode);
            }
        });

        commandHelper.dispatchCommandOperation(operation);
    }

    /**
     * Store the configuration ID.
     *
     * @param value the configuration ID (at most 6 characters are sent)
     * @param delegate to handle the response data (true if error, false if no error)
     */
    public void storeConfigurationId(String value, final DelegateUtils.CompletionDelegate<Boolean> delegate) {
        // The fields of the command are:
        //
        // 0x6 field : CFG ID (valid range: 6 bytes)
        byte[] configurationId = (value.length() > 6 ? value.substring(0, 6) : value).getBytes(Charset.forName("US-ASCII"));

        // Only the first 6 characters are encoded. "ABCDEFGH" is sent as "ABCDEF", and shorter
        // values are sent with fewer bytes. Characters outside US-ASCII are replaced by the
        // charset encoder. A null value throws before anything is dispatched.
        CommandOperation operation = new CommandOperation(SdfBtmContract.SdfBtmProtocolFunction.CONFIGURATION_STOREID, configurationId, new CommandsComponent.SendCommandResponseCompletionDelegate() {
            @Override
            public void onCompletion(ByteBuffer byteBuffer) {
                delegate.onCompletion(isErrorResponse(byteBuffer));
            }
        });

        commandHelper.dispatchCommandOperation(operation);
    }

    /**
     * Get the Configuration ID.
     *
     * @param delegate the configuration delegate that manages the response data.
     *                 The configuration ID is returned as 6 Ascii bytes.
     */
    public void getConfigurationId(final DelegateUtils.CompletionDelegate2<String, Boolean> delegate) {
        CommandOperation operation = new CommandOperation(SdfBtmContract.SdfBtmProtocolFunction.CONFIGURATION_GETID, new CommandsComponent.SendCommandResponseCompletionDelegate() {
            @Override
            public void onCompletion(ByteBuffer byteBuffer) {
                boolean error = isErrorResponse(byteBuffer);
                // On error the delegate gets an empty string along with true.
                String configurationId = "";
                if (!error) {
                    // The fields of the response are:
                    //
                    // 0x1 field : status, 0: OK
                    // 0x6 field : CFG ID (valid range: 6 bytes)
                    byte[] buffer = new byte[6];
                    ((Buffer) byteBuffer).position(2);
                    // Reads bytes 2 to 7, which leaves the position at 8, so the response must
                    // hold at least 8 bytes. The position call goes through Buffer so it links on
                    // runtimes where ByteBuffer has no covariant override.
                    byteBuffer.get(buffer, 0, 6);
                    configurationId = new String(buffer, Charset.forName("US-ASCII"));
                }
                delegate.onCompletion(configurationId, error);
            }
        });

        commandHelper.dispatchCommandOperation(operation);
    }

    /**
     * Change Data Logging status.
     *
     * @param mode the mode to be used.
     * @param delegate the status delegate
     */
    public void setDataLogMode(SdfBtmContract.DataLogMode mode, final DelegateUtils.CompletionDelegate2<SdfBtmContract.DataLogStatus, Short> delegate) {
        // Sends the mode's byte code, so UNKNOWN goes out as 0xFF.
        CommandOperation operation = new CommandOperation(SdfBtmContract.SdfBtmProtocolFunction.DATALOG_SETMODE, mode.value, new CommandsComponent.SendCommandResponseCompletionDelegate() {
            @Override
            public void onCompletion(ByteBuffer byteBuffer) {
                // Byte 2 is passed on as a signed value, so bytes above 0x7F arrive negative.
                delegate.onCompletion(SdfBtmContract.DataLogStatus.findByValue(byteBuffer.get(1)), (short) byteBuffer.get(2));
            }
        });

        commandHelper.dispatchCommandOperation(operation);
    }

    /**
     * Retrieve the current Data Logging status.
     * @param delegate the status delegate
     */
    public void getDataLogStatus(final DelegateUtils.CompletionDelegate<SdfBtmContract.DataLogStatus> delegate) {
        CommandOperation operation = new CommandOperation(SdfBtmContract.SdfBtmProtocolFunction.DATALOG_GETSTATUS, new CommandsComponent.SendCommandResponseCompletionDelegate() {
            @Override
            public void onCompletion(ByteBuffer byteBuffer) {
                delegate.onCompletion(SdfBtmContract.DataLogStatus.findByValue(byteBuffer.get(1)));
            }
        });

        commandHelper.dispatchCommandOperation(operation);
    }
}
