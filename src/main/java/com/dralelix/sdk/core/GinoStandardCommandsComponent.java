/*
 * Issues device commands through the manager's command helper and decodes their replies. Each
 * command method reads the current connect mode from SharedObjects.MAIN_INSTANCE. Where both
 * exist, it picks the APPLICATION or the bootloader variant of a protocol function. It then wraps
 * a reply parser in a CommandOperation and returns the boolean from
 * commandHelper.dispatchCommandOperation. A reply arrives later as a ByteBuffer in the lambda,
 * which decodes fields from index 1 onward and passes the result to the caller's completion
 * delegate.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.core.gino.BootloaderState;
import com.dralelix.sdk.core.gino.CommandOperation;
import com.dralelix.sdk.core.gino.CommandOperationHelper;
import com.dralelix.sdk.core.gino.CommandsComponent;
import com.dralelix.sdk.core.gino.Version;
import com.dralelix.sdk.utils.DelegateUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
class GinoStandardCommandsComponent extends CommandsComponent<GinoManager> {

        /**
         * Overwritten with the current connect mode at the start of every command. A response
         * lambda that decodes by mode reads the value captured at dispatch.
         */
        ConnectionContract.ConnectMode  ginoConnectMode;

        /**
         * Absolute read, so the buffer position does not move; masking maps a signed byte to
         * 0–255, e.g. a stored -2 (0xFE) yields 254.
         */
        int readUnsignedByte(ByteBuffer byteBuffer, int index){
            return byteBuffer.get(index) & 0xFF;
        }

        /**
         * Reads bytes at index, index+1 and index+2 in that order, because Java evaluates
         * arguments left to right and each index++ passes the old value; from index 1, bytes 1, 2
         * and 3 become the three Version parts.
         */
        Version readVersion(ByteBuffer  byteBuffer,int index){
            return new Version(readUnsignedByte(byteBuffer,index++),readUnsignedByte(byteBuffer,index++),readUnsignedByte(byteBuffer,index++));
        }

        /**
         * Uses the same three-byte layout as readVersion and also returns a Version.
         */
        Version readBootloaderState(ByteBuffer  byteBuffer,int index){
            return new Version(readUnsignedByte(byteBuffer,index++),readUnsignedByte(byteBuffer,index++),readUnsignedByte(byteBuffer,index++));
        }

        /**
         * True only when the byte at index 1 is zero; any other value there reports the reset as
         * failed.
         */
        boolean readResetCode(ByteBuffer byteBuffer){
            return readUnsignedByte(byteBuffer,1) == 0x00;
        }

        GinoStandardCommandsComponent(GinoManager ginoManager, CommandOperationHelper commandOperationHelper){
            super(ginoManager, commandOperationHelper);
        }

        boolean getBootloaderVersion(DelegateUtils.CompletionDelegate<Version> completionDelegate){
            ginoConnectMode = SharedObjects.MAIN_INSTANCE.getConnectMode();
            // APPLICATION mode sends the standard function and any other mode the bootloader one;
            // either reply carries the version in bytes 1 to 3.
            GinoContract.ProtocolFunction protocolFunction = (ginoConnectMode == ConnectionContract.ConnectMode.APPLICATION) ? GinoContract.StandardProtocolFunction.GET_BOOTLOADER_VERSION:GinoContract.BootloaderProtocolFunction.GET_BOOTLOADER_VERSION;
            CommandOperation commandOperation = new CommandOperation(protocolFunction,(byteBuffer)->{
                    Version version = readVersion(byteBuffer,1);
                    completionDelegate.onCompletion(version);

            });
            // The delegate is invoked only from inside the reply lambda; the returned boolean is
            // the dispatcher's own result.
            return commandHelper.dispatchCommandOperation(commandOperation,ginoConnectMode);
        }

        boolean getBootloaderState(DelegateUtils.CompletionDelegate<BootloaderState> completionDelegate){

            ginoConnectMode = SharedObjects.MAIN_INSTANCE.getConnectMode();

            GinoContract.ProtocolFunction protocolFunction = (ginoConnectMode  == ConnectionContract.ConnectMode.APPLICATION) ? GinoContract.StandardProtocolFunction.GET_BOOTLOADER_STATE : GinoContract.BootloaderProtocolFunction.GET_BOOTLOADER_STATE;
            CommandOperation commandOperation = new CommandOperation(protocolFunction,(byteBuffer)->{
                        // Decoding of the whole reply is left to BootloaderState.getState.
                        BootloaderState state = BootloaderState.getState(byteBuffer);
                        completionDelegate.onCompletion(state);

            });
            return commandHelper.dispatchCommandOperation(commandOperation,ginoConnectMode);

        }

        boolean  getApplicationLibraryVersion(DelegateUtils.CompletionDelegate2<Version, Version> completionDelegate){

            ginoConnectMode = SharedObjects.MAIN_INSTANCE.getConnectMode();

            GinoContract.ProtocolFunction protocolFunction = (ginoConnectMode  == ConnectionContract.ConnectMode.APPLICATION) ? GinoContract.StandardProtocolFunction.GET_APPLICATION_VERSION : GinoContract.BootloaderProtocolFunction.GET_FIRMWARE_VERSION;
            // The lambda reads this final copy, not the field, because another command may
            // overwrite ginoConnectMode before this reply arrives, which would decode it with the
            // wrong layout.
            final ConnectionContract.ConnectMode dispatchMode = ginoConnectMode;
            CommandOperation commandOperation = new CommandOperation(protocolFunction,(byteBuffer)->{

                    Version    appVersion = readVersion(byteBuffer,1);
                    // In APPLICATION mode the reply holds the app version in bytes 1–3 and the
                    // library version in bytes 4–6; otherwise only the firmware version is read
                    // and the library version is reported as 0.0.0.
                    Version    libVersion = (dispatchMode  == ConnectionContract.ConnectMode.APPLICATION) ? readVersion(byteBuffer,4): new Version (0,0,0);
                    completionDelegate.onCompletion(appVersion,libVersion);

            });
            return commandHelper.dispatchCommandOperation(commandOperation,ginoConnectMode);
        }

        boolean resetGino(DelegateUtils.CompletionDelegate<Boolean> completionDelegate){
            ginoConnectMode = SharedObjects.MAIN_INSTANCE.getConnectMode();
            // Sends the standard RESET function in every mode, though it is still dispatched with
            // the current mode.
            CommandOperation        commandOperation = new CommandOperation(GinoContract.StandardProtocolFunction.RESET,(byteBuffer)->{
                boolean result = readResetCode(byteBuffer);
                completionDelegate.onCompletion(result);
            });
            return commandHelper.dispatchCommandOperation(commandOperation,ginoConnectMode);

        }

        boolean getUnitInfo(DelegateUtils.CompletionDelegate<String> completionDelegate){
            ginoConnectMode = SharedObjects.MAIN_INSTANCE.getConnectMode();
            // Always sends the bootloader unit-description function, whatever the mode.
            CommandOperation        commandOperation = new CommandOperation(GinoContract.BootloaderProtocolFunction.GET_UNIT_DESCRIPTION,(byteBuffer)->{
                String unitInfo = readString(byteBuffer);
                completionDelegate.onCompletion(unitInfo);
            });
            return commandHelper.dispatchCommandOperation(commandOperation,ginoConnectMode);

        }
        /**
         * Takes every remaining byte from the current position, leaving the buffer at its limit.
         * It drops the first byte and decodes the rest with the platform default charset; for
         * remaining bytes [x, 'O', 'K'] the result is "OK".
         */
        private String readString(ByteBuffer byteBuffer) {

            int i = byteBuffer.remaining();
            byte b[] = new byte[i];
            byteBuffer.get(b);
            // Needs at least one remaining byte: with none, copyOfRange gets from 1 and to 0 and
            // throws IllegalArgumentException; with exactly one the result is an empty string.
            b = Arrays.copyOfRange(b,1,i);
            return new String(b,0,b.length);

        }
}
