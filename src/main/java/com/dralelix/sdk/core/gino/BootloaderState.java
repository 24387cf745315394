/*
 * Maps the status byte at index 1 of a response buffer to a bootloader state, falling back to
 * UNSUPPORTED when no constant's code matches.
 */
package com.dralelix.sdk.core.gino;

import com.dralelix.sdk.utils.CollectionUtils;

import java.nio.ByteBuffer;

public enum BootloaderState {
  FWS_CRC_FAIL(0xF0),
  OK(0xF3),
  CORRUPTED(0xF7),
  MISSING(0xFF),
  UNSUPPORTED(0);

  final short statusCode;

  BootloaderState(int statusCode) {
    this.statusCode = (short) statusCode;
  }

  /**
   * Reads by absolute index, so the buffer's position is neither used nor moved; for example, a
   * byte 0xF3 reads as 243 and matches OK's code.
   */
  public static BootloaderState getState(ByteBuffer data) {
    final int dataState = readUnsignedByte(data, 1);
    return CollectionUtils.findFirst(BootloaderState.class, state -> state.statusCode == (dataState & 0xFF), UNSUPPORTED);
  }

  static int readUnsignedByte(ByteBuffer data, int position) {
    return data.get(position) & 0xFF;
  }
}
