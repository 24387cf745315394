/*
 * Builds a fixed 8-byte command frame and holds the callback that receives the device's reply. The
 * first byte is the protocol function's value and every byte not written by a constructor stays
 * 0xFF. CommandOperationHelper writes the payload to the device and later routes the matching
 * reply into digestResponse.
 */
package com.dralelix.sdk.core.gino;

import com.dralelix.sdk.core.GinoContract;
import com.dralelix.sdk.utils.DelegateUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CommandOperation {
  public final GinoContract.ProtocolFunction command;
  public final byte[] payload = new byte[8];
  public final DelegateUtils.CompletionDelegate<ByteBuffer> onResponseDelegate;

  public CommandOperation(GinoContract.ProtocolFunction command, DelegateUtils.CompletionDelegate<ByteBuffer> onResponseDelegate) {
    // The fill runs before the command byte and params are written, so only the untouched bytes
    // keep the 0xFF value.
    Arrays.fill(payload, (byte) 0xFF);
    this.command = command;
    this.payload[0] = command.getValue();
    this.onResponseDelegate = onResponseDelegate;
  }

  public CommandOperation(GinoContract.ProtocolFunction command, byte param, DelegateUtils.CompletionDelegate<ByteBuffer> onResponseDelegate) {
    this(command, onResponseDelegate);
    this.payload[1] = param;
  }

  /**
   * Params are copied from index 1 onward, leaving room for at most 7 of them; an 8-element array
   * would not fit after the command byte and the put would throw BufferOverflowException.
   */
  public CommandOperation(GinoContract.ProtocolFunction command, byte[] params, DelegateUtils.CompletionDelegate<ByteBuffer> onResponseDelegate) {
    this(command, onResponseDelegate);
    // params are written after the command byte
    ByteBuffer buffer = ByteBuffer.wrap(payload);
    ((Buffer) buffer).position(1);
    buffer.put(params, 0, params.length);
  }

  public CommandOperation(GinoContract.ProtocolFunction command, byte[] params) {
    this(command, params, null);
  }

  /**
   * Wraps the reply array without copying it; the helper only calls this for operations it
   * registered because they carried a non-null delegate.
   */
  public void digestResponse(byte[] data) {
    onResponseDelegate.onCompletion(ByteBuffer.wrap(data));
  }
}
