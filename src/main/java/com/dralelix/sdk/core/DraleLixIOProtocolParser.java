package com.dralelix.sdk.core;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * DraleLix IO (V1) protocol, spoken after the V1 handshake (AuthenticationV1) on the unit's link.
 * <pre>
 * packet = [0x44 'D'][0x51 'Q'][LEN][BODY: LEN bytes][CHK], CHK = (sum of all preceding bytes) & 0xFF
 * BODY   = the unit's crypter applied to the plain body zero-padded to whole 16-byte blocks
 * plain  = [CMD][FLAGS][N] then N records
 *   CMD   0x00 READ, 0x01 SUBSCRIBE, 0x02 UNSUBSCRIBE: records [ID hi][ID lo]        (to the unit)
 *         0x03 WRITE: records [ID hi][ID lo][L][L data bytes]                          (to the unit)
 *         0x10 VALUE: records as WRITE, ID = read identifier                            (from the unit)
 *         0x20 ACK, 0x21 NAK: no records, FLAGS = the CMD answered                     (from the unit)
 *   FLAGS of a request: bit 0 = ACK wanted; the unit answers such requests in order.
 * </pre>
 * An instance cuts packets out of the bytes a unit sends.
 */
class DraleLixIOProtocolParser {

    static final byte READ = 0x00, SUBSCRIBE = 0x01, UNSUBSCRIBE = 0x02, WRITE = 0x03,
            VALUE = 0x10, ACK = 0x20, NAK = 0x21;

    private byte[] rxBuffer = new byte[0];

    /**
     * Appends received bytes and returns the whole packets now in the buffer; bytes before a
     * preamble and packets with a wrong checksum are dropped.
     */
    List<byte[]> appendData(byte[] data) {
        byte[] buffer = Arrays.copyOf(rxBuffer, rxBuffer.length + data.length);
        System.arraycopy(data, 0, buffer, rxBuffer.length, data.length);
        List<byte[]> packets = new ArrayList<>();
        int start = 0;
        while (buffer.length - start >= 4) {
            int end = start + 4 + (buffer[start + 2] & 0xFF);
            if (buffer[start] != 0x44 || buffer[start + 1] != 0x51) {
                start++;
            } else if (end > buffer.length) {
                break;
            } else if (buffer[end - 1] != checksum(buffer, start, end - 1)) {
                start++;
            } else {
                packets.add(Arrays.copyOfRange(buffer, start, end));
                start = end;
            }
        }
        rxBuffer = Arrays.copyOfRange(buffer, start, buffer.length);
        return packets;
    }

    /**
     * A READ, SUBSCRIBE or UNSUBSCRIBE packet for the given ids.
     */
    static Vector<Byte> getCommandMessageForMultipleIDs(short[] ids, byte command, Crypter crypter, boolean requireAck) {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (short id : ids) {
            records.write(id >> 8);
            records.write(id);
        }
        Vector<Byte> packet = new Vector<>();
        for (byte b : createPacket(command, requireAck, ids.length, records.toByteArray(), crypter)) {
            packet.add(b);
        }
        return packet;
    }

    /**
     * @param records the WRITE records, already laid out
     */
    static byte[] createPacket(byte command, boolean requireAck, int count, byte[] records, Crypter crypter) {
        byte[] plain = new byte[(3 + records.length + 15) / 16 * 16];
        plain[0] = command;
        plain[1] = (byte) (requireAck ? 1 : 0);
        plain[2] = (byte) count;
        System.arraycopy(records, 0, plain, 3, records.length);
        byte[] body = crypter.encrypt(plain);
        byte[] packet = new byte[body.length + 4];
        packet[0] = 0x44;
        packet[1] = 0x51;
        packet[2] = (byte) body.length;
        System.arraycopy(body, 0, packet, 3, body.length);
        packet[packet.length - 1] = checksum(packet, 0, packet.length - 1);
        return packet;
    }

    /**
     * @return the plain body of a whole packet, or null when it cannot be decrypted
     */
    static byte[] getPlainBodyFromPacket(byte[] packet, Crypter crypter) {
        return crypter.decrypt(Arrays.copyOfRange(packet, 3, packet.length - 1));
    }

    private static byte checksum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }
}
