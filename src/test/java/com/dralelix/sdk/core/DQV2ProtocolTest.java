/*
 * Exercises DQV2ProtocolParser and DraleLixV2DriverModule without Bluetooth. A Wire queues every
 * byte array the SDK sends, and receive feeds device bytes into the driver. Helpers build
 * application packets (additive checksum) and bootloader packets (one's-complement checksum)
 * exactly as the device would send them. Each test then checks the sent packets in order through
 * next() and the listener's reports through hear(), both with five-second timeouts. connect must
 * run first: it sets the unit, driver, listener proxy and registered properties that receive,
 * property and hear depend on.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the connection jobs rest on, run through the unit's DQV2ProtocolManager as the driver
 * drives it, with a stand-in link in place of Bluetooth: framing and checksums both ways, the
 * bootloader seed and key, the V2 authentication, VALUE_UPDATED and WRITE_REQ records.
 */
@RunWith(RobolectricTestRunner.class)
public class DQV2ProtocolTest {

    /** The link: keeps what the SDK sends. */
    static class Wire extends HardwareModule {
        /**
         * Unbounded queue, so sendData always succeeds and next() takes packets in the order they
         * were sent.
         */
        final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        public DQConnectivityType getDQConnectivityType() { return DQConnectivityType.Bluetooth_LE; }
        public Integer getIdentifier() { return 1; }
        public boolean isAvailable() { return true; }
        public boolean connect(DQUnit unit) { return true; }
        public boolean disconnect(DQUnit unit) { return true; }
        /**
         * Application and bootloader frames go into one queue, so a test sees both kinds in a
         * single sequence.
         */
        public boolean sendData(DQUnit unit, byte[] data) { return sent.add(data); }
        public boolean sendBootloaderData(DQUnit unit, byte[] data) { return sent.add(data); }
    }

    private final Wire wire = new Wire();
    /** What the driver's listener hears: "connected", a value map, or raw bootloader bytes. */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private DQUnit unit;
    private DraleLixV2DriverModule driver;
    private DQObject gino;

    /**
     * Takes the low 8 bits of each int, so 0xFF and 0xAA can be written without casts.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** Application packet: header, payload, then the low byte of the sum of all bytes before it. */
    static byte[] app(byte[] header, byte[] payload) {
        // copyOf appends one zero byte, which the loop below overwrites with the checksum.
        byte[] packet = Arrays.copyOf(concat(header, payload), header.length + payload.length + 1);
        int sum = 0;
        // Sums every byte before the last as unsigned; for app(0x01, empty) the bytes 44 51 00 01
        // 00 sum to 0x96, the checksum.
        for (int i = 0; i < packet.length - 1; i++) sum += packet[i] & 0xFF;
        packet[packet.length - 1] = (byte) sum;
        return packet;
    }

    static byte[] app(int mid, byte[] payload) {
        // Header layout 44 51 00, then the message id and a one-byte payload length.
        return app(bytes(0x44, 0x51, 0x00, mid, payload.length), payload);
    }

    /** Bootloader packet: 44 51 LEN CMD payload, then the one's complement of the sum after the preamble. */
    static byte[] boot(int cmd, byte[] payload) {
        // Preamble, LEN and CMD take four bytes, and one more holds the checksum; an empty payload
        // gives a 5-byte packet.
        byte[] packet = Arrays.copyOf(concat(bytes(0x44, 0x51, payload.length, cmd), payload), payload.length + 5);
        int sum = 0;
        // Starts at index 2, after the 44 51 preamble; for CMD 0x02 with no payload the sum is 2
        // and its complement is 0xFD.
        for (int i = 2; i < packet.length - 1; i++) sum += packet[i] & 0xFF;
        packet[packet.length - 1] = (byte) ~sum;
        return packet;
    }

    private byte[] next() throws InterruptedException {
        // Five seconds lets the driver's worker threads send before the test gives up.
        byte[] packet = wire.sent.poll(5, TimeUnit.SECONDS);
        assertNotNull("the SDK sent nothing", packet);
        return packet;
    }

    private Object hear() throws InterruptedException {
        Object event = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull("the driver reported nothing", event);
        return event;
    }

    private void receive(byte[] data) {
        // Device bytes enter exactly as the link layer would hand them to the driver.
        driver.onDataReceivedFromUnit(unit, data);
    }

    private DQProperty property(String name) {
        return gino.getPropertiesByName().get(name);
    }

    /**
     * A unit of a Gino with this serial and its configuration properties (built as
     * DraleLixV2DriverModule.reportProperties builds them from the preheated cache), then the
     * driver's connect.
     */
    private void connect(String serial, ConnectionContract.ConnectMode mode) throws Exception {
        GinoConfigurationTest.importDbc();
        // Builds a configuration for this serial and marshals it to the JSON that the driver would
        // otherwise receive.
        String json = GinoConfigurationManager.SHARED.marshal(GinoConfigurationManager.SHARED.createConfiguration(serial, "Tractor"));
        unit = new DQUnit(serial);
        unit.objectId = serial;
        unit.hardwareModule = wire;
        driver = new DraleLixV2DriverModule();
        // A dynamic proxy turns three callbacks into queue entries: the text "connected", the
        // value map (argument 1) or the bootloader bytes (argument 1).
        driver.setListener((DriverModuleListener) Proxy.newProxyInstance(DriverModuleListener.class.getClassLoader(),
                new Class<?>[]{DriverModuleListener.class}, (proxy, m, a) -> {
                    if (m.getName().equals("onDQUnitConnected")) heard.add("connected");
                    if (m.getName().equals("onDQPropertyValueUpdate") && a[1] instanceof Map) heard.add(a[1]);
                    if (m.getName().equals("onDQPropertyValueUpdateBootloader")) heard.add(a[1]);
                    // Every other callback falls through to the shared default handler.
                    return GinoConfigurationTest.nothing(proxy, m, a);
                }));
        unit.driverModule = driver;
        // Properties go onto the shared object for this serial, so property(name) finds the same
        // instances the driver reports.
        gino = SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(serial);
        gino.registerNewProperties(unit, ConfigurationJSONV1ParsingUtilities.getPropertiesFromJSON(unit, json));
        // The mode must be set before onConnection, because it decides whether the driver opens
        // with the bootloader or the application handshake.
        SharedObjects.MAIN_INSTANCE.setConnectMode(mode);
        driver.onConnection(unit);
    }

    @Test
    public void applicationFramingAndChecksumBothWays() throws Exception {
        SharedObjects.MAIN_INSTANCE.setConnectMode(ConnectionContract.ConnectMode.APPLICATION);
        byte[] small = app(0x30, bytes(0x00, 0x01, 0x02, 0xAA, 0xBB));
        // createPacket must build byte for byte what the test helper builds, checksum included.
        assertArrayEquals(small, DQV2ProtocolParser.createPacket(bytes(0x00, 0x01, 0x02, 0xAA, 0xBB), 0x30));
        byte[] payload = new byte[300];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        // Over 255 bytes: LEN_EXT in hdr0 and a 2-byte length, high byte first.
        byte[] big = app(bytes(0x44, 0x51, 0x20, 0x27, 0x01, 0x2C), payload);
        assertArrayEquals(big, DQV2ProtocolParser.createPacket(payload, 0x27));
        // REQ_ACK with SEQ 7, SID 1.
        byte[] acked = app(bytes(0x44, 0x51, 0x81, 0x07, 0x30, 0x02), bytes(0xAA, 0xBB));
        // Adding one to the checksum leaves the frame well formed but wrong, so it is reported as
        // corrupted rather than skipped as noise.
        byte[] corrupted = small.clone();
        corrupted[corrupted.length - 1]++;

        List<byte[]> packets = new ArrayList<>();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        DQV2ProtocolParser parser = new DQV2ProtocolParser(new DQV2ProtocolParserListener() {
            public boolean onCorruptedPacketReceived(int sequenceNumber, byte sessionId) { return events.add("corrupted"); }
            public boolean onPacketReceived(byte[] packet, int sequenceNumber, byte sessionId) {
                // The parser reports from its own thread, so the list is locked while the listener
                // fills it.
                synchronized (packets) { packets.add(packet); }
                return events.add("packet");
            }
            public boolean onAckRequestedForPacket(int sequenceNumber, byte sessionId) { return events.add("ack " + sequenceNumber + "/" + sessionId); }
            // -1 turns off fast structured data, so every packet here must start with the
            // preamble.
            public int getFastStructuredDataLength() { return -1; }
            public boolean onPacketReceivedBootloader(byte[] packet, int sequenceNumber, byte sessionId) { return events.add("bootloader"); }
        });
        // Noise, then the packets; the second one starts at byte 19, so its preamble is cut in two.
        byte[] stream = concat(bytes(0x13, 0x00), small, new byte[6], big, acked, corrupted);
        // Feeding 20-byte chunks puts byte 19 and byte 20 in different appends, splitting the big
        // packet's preamble.
        for (int i = 0; i < stream.length; i += 20) {
            parser.appendData(Arrays.copyOfRange(stream, i, Math.min(i + 20, stream.length)));
        }
        List<String> seen = new ArrayList<>();
        // Five events are expected, because the acked frame produces both an ack request and a
        // packet report.
        for (int i = 0; i < 5; i++) seen.add(events.poll(5, TimeUnit.SECONDS));
        // Sorting makes the check independent of the order in which the parser's callbacks arrive.
        seen.sort(null);
        assertEquals(Arrays.asList("ack 7/1", "corrupted", "packet", "packet", "packet"), seen);
        // Sorted by length: acked is 9 bytes (6 + 2 + 1), small is 11 (5 + 5 + 1), big is 307 (6 +
        // 300 + 1).
        packets.sort((x, y) -> x.length - y.length);
        assertArrayEquals(acked, packets.get(0));
        assertArrayEquals(small, packets.get(1));
        assertArrayEquals(big, packets.get(2));
        // The payload helper strips the extended 6-byte header and the checksum, returning all 300
        // bytes.
        assertArrayEquals(payload, DQV2ProtocolParser.getPayloadForPacket(big));
        assertArrayEquals(bytes(0xAA, 0xBB), DQV2ProtocolParser.getPayloadForPacket(acked));
        // With the ack flag set, SEQ takes the fourth byte, so the expected 0x30 is the fifth byte
        // of this header.
        assertEquals(0x30, DQV2ProtocolParser.getMessageIdForPacket(acked));
        parser.destroy();
    }

    @Test
    public void bootloaderConnectsWithTheSeedKeyOfItsKeyThenTalksInBootloaderFrames() throws Exception {
        byte[] key = new byte[24];
        // Bytes step by 37 from 0x9A, wrapping at 8 bits: K[0..3] = 9A BF E4 09 and K[16..19] = EA
        // 0F 34 59.
        for (int i = 0; i < key.length; i++) key[i] = (byte) (0x9A + 37 * i);
        SharedObjects.MAIN_INSTANCE.setDeveloperKeyBootloader(Base64.encodeToString(key, Base64.NO_WRAP));
        connect("b0071", ConnectionContract.ConnectMode.BOOTLOADER);

        // The first frame asks for the seed: LEN 0, CMD 0x02, checksum ~2 = 0xFD.
        assertArrayEquals(bytes(0x44, 0x51, 0x00, 0x02, 0xFD), next());
        byte[] seed = bytes(0xF0, 0x12, 0x34, 0x56);
        receive(boot(0x02, seed));

        // sdk-paths.md 3.11 step 3: F = BE32(seed) + BE32(K[0..3]) (carry past 32 bits lost),
        // key = [F>>24, F>>16, F, F>>8] XOR K[16..19].
        long f = (ByteBuffer.wrap(seed).getInt() & 0xFFFFFFFFL) + (ByteBuffer.wrap(key, 0, 4).getInt() & 0xFFFFFFFFL);
        // From 0x8AD2185F this gives 8A D2 5F 18, and after the XOR with K[16..19] the key is 60
        // DD 6B 41.
        byte[] expected = bytes((int) (f >>> 24), (int) (f >>> 16), (int) f, (int) (f >>> 8));
        for (int i = 0; i < 4; i++) expected[i] ^= key[16 + i];
        assertArrayEquals(boot(0x03, expected), next());

        // CMD 0x00 with no payload is the device's acceptance, which the driver turns into
        // onDQUnitConnected.
        receive(boot(0x00, new byte[0]));
        assertEquals("connected", hear());
        unit.connected = true; // as CoreLogic.onDQUnitConnected does

        // A command (GET_BOOTLOADER_VERSION) goes out as CMD 0x01 with no payload.
        driver.writeToProperty(property("SDKToGino"), new DQData(bytes(0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF)), false);
        // Checksum ~1 = 0xFE over LEN 0 and CMD 0x01; the other seven bytes of the written value
        // are not sent.
        assertArrayEquals(bytes(0x44, 0x51, 0x00, 0x01, 0xFE), next());
        // A reply with a wrong checksum is dropped; the good one reaches the listener as [CMD, data].
        byte[] reply = boot(0x01, bytes(0x01, 0x02, 0x03));
        byte[] corrupted = reply.clone();
        corrupted[corrupted.length - 1]++;
        receive(corrupted);
        receive(reply);
        assertArrayEquals(bytes(0x01, 0x01, 0x02, 0x03), (byte[]) hear());
    }

    /** The device side of the V2 handshake: AES-256 under SHA-256 of its key, as AuthenticatorV2Impl's comment lays out. */
    static byte[][] deviceChain(String deviceKey, byte[] challenge) throws Exception {
        // SHA-256 gives 32 bytes, so the AES key is 256 bits.
        byte[] k = MessageDigest.getInstance("SHA-256").digest(deviceKey.getBytes(StandardCharsets.UTF_8));
        // ECB with no padding needs whole 16-byte blocks; the 16-byte challenge and each block
        // derived from it are one block each.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
        byte[][] b = new byte[5][];
        b[0] = challenge;
        // Each block encrypts the one before it: b[1] is the expected response, b[2] and b[3] form
        // the session key, and b[4] is the IV.
        for (int i = 1; i < 5; i++) b[i] = aes.doFinal(b[i - 1]);
        return b;
    }

    /** CIAO, AUTH_CAPA, AUTH_REQ, AUTH_EXTRA both ways, then the device's AUTH_OK. */
    private void authenticate(String serial, String sdkKey, String deviceKey) throws Exception {
        SharedObjects.MAIN_INSTANCE.setDeveloperKey(sdkKey);
        connect(serial, ConnectionContract.ConnectMode.APPLICATION);
        // Byte 3 of an application header is the message id, so the first frame the SDK sends must
        // carry 0x70.
        assertEquals(0x70, next()[3]);
        receive(app(0x70, bytes(0x00, 0x01, 0x01, 0x04, 0x02, 0x00, 0xFF)));
        // Only after the device's 0x70 reply does the SDK send 0x01 with an empty payload.
        assertArrayEquals(app(0x01, new byte[0]), next());
        // The device answers 0x02 with the byte 0x01; a 0x00 here makes the SDK stop, as
        // aDeviceOfferingNoAuthMethodIsNotTakenAsAuthenticated shows.
        receive(app(0x02, bytes(0x01)));
        assertArrayEquals(app(0x03, bytes(0x01)), next());

        byte[] challenge = bytes(0x10, 0x32, 0x54, 0x76, 0x98, 0xBA, 0xDC, 0xFE, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF);
        byte[][] b = deviceChain(deviceKey, challenge);
        receive(app(0x05, challenge));
        // The SDK's 0x05 reply equals the device's b[1] only when both sides hold the same key, so
        // a wrong key makes this comparison false.
        assertEquals(sdkKey.equals(deviceKey), Arrays.equals(app(0x05, b[1]), next()));

        Cipher session = Cipher.getInstance("AES/CBC/NoPadding");
        // CBC with a 32-byte key built from b[2] and b[3], and b[4] as the IV, as the SDK must
        // derive them to read the device's message.
        session.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(b[2], b[3]), "AES"), new IvParameterSpec(b[4]));
        // "OK" is zero-padded to one 16-byte block because NoPadding takes whole blocks only.
        receive(app(0x06, session.doFinal(Arrays.copyOf(bytes('O', 'K'), 16))));
    }

    @Test
    public void rightDeveloperKeyAuthenticatesThenValuesAndWritesFlow() throws Exception {
        authenticate("a0071", "developer key of our own", "developer key of our own");
        // A correctly decrypted AUTH_OK leads the SDK to send 0x10 empty, and the device's 0x11
        // completes the connection.
        assertArrayEquals(app(0x10, new byte[0]), next());
        receive(app(0x11, new byte[0]));
        assertEquals("connected", hear());
        unit.connected = true; // as CoreLogic.onDQUnitConnected does

        // VALUE_UPDATED: OilTemp (read id 0x32, 12-bit signed: 0xF9C = -100 -> -100 * 0.5 + 10)
        // and GinoToSDK (id 0x01, raw), both on channel 0.
        receive(app(0x30, bytes(0x00, 0x32, 0x02, 0x0F, 0x9C, 0x00, 0x01, 0x04, 0x01, 0x01, 0x02, 0x03)));
        @SuppressWarnings("unchecked")
        Map<DQProperty, List<DQData>> values = (Map<DQProperty, List<DQData>>) hear();
        assertEquals(-40.0, values.get(property(GinoConfigurationTest.name("OilTemp"))).get(0).getDoubleValue(), 1e-9);
        assertArrayEquals(bytes(0x01, 0x01, 0x02, 0x03), values.get(property("GinoToSDK")).get(0).getRawValue());

        // WRITE_REQ record on SDKToGino: channel 0, id 0, length 8, the value.
        byte[] command = bytes(0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        driver.writeToProperty(property("SDKToGino"), new DQData(command), false);
        // The length byte is 11: three record bytes plus the eight value bytes.
        assertArrayEquals(app(0x27, concat(bytes(0x00, 0x00, 0x08), command)), next());
    }

    @Test
    public void wrongDeveloperKeyFailsAuthentication() throws Exception {
        authenticate("a0072", "someone else's key", "developer key of our own");
        // After the key mismatch the SDK must send nothing further within a second.
        assertNull(wire.sent.poll(1, TimeUnit.SECONDS));
        // A zero wait is enough, since any report would have arrived during the one-second poll
        // above.
        assertNull(heard.poll(0, TimeUnit.SECONDS));
    }

    @Test
    public void aDeviceOfferingNoAuthMethodIsNotTakenAsAuthenticated() throws Exception {
        SharedObjects.MAIN_INSTANCE.setDeveloperKey("developer key of our own");
        connect("a0073", ConnectionContract.ConnectMode.APPLICATION);
        assertEquals(0x70, next()[3]);
        receive(app(0x70, bytes(0x00, 0x01, 0x01, 0x04, 0x02, 0x00, 0xFF)));
        assertArrayEquals(app(0x01, new byte[0]), next());
        receive(app(0x02, bytes(0x00)));
        assertNull(wire.sent.poll(1, TimeUnit.SECONDS));
        assertNull(heard.poll(0, TimeUnit.SECONDS));
    }

    @Test
    public void aFastStructuredPacketReachesTheListenerOnce() throws Exception {
        SharedObjects.MAIN_INSTANCE.setConnectMode(ConnectionContract.ConnectMode.APPLICATION);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        DQV2ProtocolParser parser = new DQV2ProtocolParser(new DQV2ProtocolParserListener() {
            public boolean onCorruptedPacketReceived(int sequenceNumber, byte sessionId) { return events.add("corrupted"); }
            public boolean onPacketReceived(byte[] packet, int sequenceNumber, byte sessionId) { return events.add(Arrays.toString(packet)); }
            public boolean onAckRequestedForPacket(int sequenceNumber, byte sessionId) { return events.add("ack"); }
            // A fast structured length of 4 lets a 4-byte packet without the 44 51 preamble be
            // taken whole.
            public int getFastStructuredDataLength() { return 4; }
            public boolean onPacketReceivedBootloader(byte[] packet, int sequenceNumber, byte sessionId) { return events.add("bootloader"); }
        });
        parser.appendData(bytes(0x80, 0x01, 0x02, 0x03));
        // Arrays.toString prints bytes signed, so 0x80 appears as -128.
        assertEquals("[-128, 1, 2, 3]", events.poll(5, TimeUnit.SECONDS));
        // A second delivery of the same bytes would show up within this second.
        assertNull(events.poll(1, TimeUnit.SECONDS));
        parser.destroy();
    }

    /** The live threads that a state of this name started for its waits. */
    static Set<Thread> threads(String state) {
        // A copy of every live thread, filtered below to the handler thread named after the given
        // state class.
        Set<Thread> live = new HashSet<>(Thread.getAllStackTraces().keySet());
        live.removeIf(t -> !t.getName().equals("com.dralelix.sdk.core." + state + ".mHandlerThread"));
        return live;
    }

    @Test
    public void anUnansweredCiaoEndsItsWaitingThread() throws Exception {
        // Captures the threads that existed before, so threads left over from other tests do not
        // count.
        Set<Thread> before = threads("IdleState");
        SharedObjects.MAIN_INSTANCE.setDeveloperKey("developer key of our own");
        connect("a0074", ConnectionContract.ConnectMode.APPLICATION);
        assertEquals(0x70, next()[3]);
        // 4.5 seconds with no answer to the 0x70 frame must end the state's wait.
        Events.pass(Duration.ofMillis(4500));
        // Equal sets mean any handler thread that IdleState started for this connection has
        // finished.
        assertEquals(before, threads("IdleState"));
    }

    /** The device acks a firmware fragment at once, while the writer is still between its send and its wait. */
    @Test
    public void aFragmentAckedAtOnceIsWritten() throws Exception {
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        CountDownLatch built = new CountDownLatch(1);
        WritingState[] state = new WritingState[1];
        // Overrides the manager's send so the ack arrives from another thread during the writer's
        // send.
        DQV2ProtocolManager manager = new DQV2ProtocolManager(new DQUnit("w0071")) {
            @Override
            void sendMessageBootloader(DQV2Message message) {
                // Only firmware data frames get an ack; other bootloader messages are dropped.
                if (!(message instanceof DataWriteFWMessage)) return;
                Thread ack = new Thread(() -> {
                    try {
                        // Waits until state[0] is assigned, since the ack must be delivered to the
                        // constructed WritingState.
                        built.await();
                        state[0].onAckAuthBootloaderReceived(null);
                    } catch (InterruptedException ignored) {
                    }
                });
                ack.start();
                try {
                    // Holding the send for up to 300 ms lets the ack land before the writer
                    // reaches its wait.
                    ack.join(300);
                } catch (InterruptedException ignored) {
                }
            }
            @Override
            public void onWriteProgress(int packetsSent, int packetsTotal) { outcome.add("progress " + packetsSent); }
            @Override
            public void onWriteCompletedWithError(Error error) { outcome.add(String.valueOf(error)); }
        };
        // A 10-byte image; WritingState starts writing through the manager it is given.
        state[0] = new WritingState(manager, new byte[10]);
        built.countDown();
        // The first outcome must be the progress report with 10, not an error text.
        assertEquals("progress 10", outcome.poll(5, TimeUnit.SECONDS));
    }
}
