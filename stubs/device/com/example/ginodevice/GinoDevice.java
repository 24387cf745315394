// Stand-in for the Gino (a Bluetooth LE vehicle data logger: hardware, not part of this project).
// A plain peer behind Robolectric's Bluetooth shadows: it advertises, takes the SDK's GATT
// connection and answers the device conversation from its own state, following the layouts
// written at the SDK's classes (AdvertisingData, DQV2ProtocolParser's framing and seed/key,
// AuthenticatorV2Impl, DraleLixBLECrypter, UnconfiguredState, SupportedChRepMessage,
// ChConfigMessage, DataRequestMessage, ValueUpdatedMessage, DataWriteMessage,
// CanDataRequestMessage, CanDataWriteMessage, the command tables of GinoContract and
// SdfBtmContract). Built with the tests and the example only.
package com.example.ginodevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import com.dralelix.sdk.core.GinoLEService;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class GinoDevice {
    static final UUID PROTO_SERVICE = UUID.fromString("88FE7F19-B739-4029-909B-38A74465DD7B");
    static final UUID PROTO_IN_CHAR = UUID.fromString("85279D3F-55E7-4963-8F34-09C40F0D935A");
    static final UUID PROTO_OUT_CHAR = UUID.fromString("85279D3F-55E7-4963-8F34-09C40F0D935B");
    static final UUID PROTO_OUT_CHAR2 = UUID.fromString("85279D3F-55E7-4963-8F34-09C40F0D935C");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID APPLICATION_ADVERT = UUID.fromString("EB463415-AF3D-B94D-A1DF-F2CA80E6B051");
    static final UUID BOOTLOADER_ADVERT = UUID.fromString("3714DC54-26B2-1389-FECC-C0E5EC15B7FE");
    /** Property ids of the command channel (GinoContract.StandardProperties, SdfBtmPlugin). */
    static final int SDK_TO_GINO = 0, GINO_TO_SDK = 1, SMARTPHONE_TO_GINO = 32, GINO_TO_SMARTPHONE = 33;
    /** Period of the VALUE_UPDATED records of a subscription that gives no rate. */
    static final int DEFAULT_PERIOD_MS = 200;

    public final String name;
    public final int serial;
    public final int company;
    private final String developerKey;
    private final byte[] bootloaderKey;
    private final BluetoothDevice device;
    private static GinoLEService service;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();

    /** Which program runs: the bootloader after a reset, the application otherwise. */
    public volatile boolean bootloader;
    public byte[] applicationVersion = {1, 4, 2};
    public byte[] libraryVersion = {3, 0, 1};
    public byte[] bootloaderVersion = {2, 1, 0};
    public int bootloaderState = 0xF3;
    public String unitDescription = "Gino stand-in";
    /** Values of the properties on the generic channel, by property id. */
    public final Map<Integer, byte[]> values = new ConcurrentHashMap<>();
    /** Raw values of CAN signals, by frame id and start bit (see canKey). */
    public final Map<Long, Long> canSignals = new ConcurrentHashMap<>();
    /** The last value written to each property of the generic channel, by property id. */
    public final Map<Integer, byte[]> written = new ConcurrentHashMap<>();
    /** Continuous CAN writes as [frame id, mode, rate, data...]. */
    public final List<int[]> canWrites = new CopyOnWriteArrayList<>();
    /** Signals that ENABLE_DISABLE_SIGNAL commands named, as the command's 8 bytes. */
    public final List<byte[]> signalCommands = new CopyOnWriteArrayList<>();
    /** Bytes of firmware the flash holds; fragments beyond it are refused. */
    public int flashSize = 256 * 1024;
    public final byte[] flashSlots = {1, 0, 1};
    public String configurationId = "CFG001";
    public int dataLogStatus;
    /** The last firmware image written and checked, and the fragments that were refused. */
    public volatile byte[] firmware;
    public volatile int refusedFragments;

    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic in;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Map<Integer, ScheduledFuture<?>> subscriptions = new ConcurrentHashMap<>();
    private byte[] challenge;
    private byte[] seed;
    private ByteArrayOutputStream image;
    private int imageSize;

    /**
     * A Gino with the developer key (application) and the Base64 bootloader key it was
     * provisioned with, as a bonded Bluetooth device of this adapter.
     */
    public GinoDevice(String name, int serial, int company, String developerKey, String bootloaderKey, String address) {
        this.name = name;
        this.serial = serial;
        this.company = company;
        this.developerKey = developerKey;
        this.bootloaderKey = Base64.decode(bootloaderKey, Base64.DEFAULT);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * What the system provides for the SDK: Bluetooth LE on and allowed, and GinoLEService
     * bound as the system binds a service.
     */
    public static void installBluetooth(Application application) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.setupService(GinoLEService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, GinoLEService.class), service.onBind(new Intent()));
    }

    /** Hands the commands that the SDK started GinoLEService with to the service, as the system does. */
    public static void deliverServiceStarts() {
        Intent intent;
        while (service != null && (intent = shadowOf(service.getApplication()).getNextStartedService()) != null) {
            if (GinoLEService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 0);
            }
        }
    }

    /** Destroys GinoLEService, as the system does when it stops the service. */
    public static void destroyService() {
        service.onDestroy();
    }

    /** Whether the SDK's GATT connection to this Gino is open. */
    public boolean linked() {
        BluetoothGatt current = gatt;
        return current != null && !shadowOf(current).isClosed();
    }

    /** Sends one advert, in the layout AdvertisingData reads, to every running scan. */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(Math.max(31, nameBytes.length + 25)).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        UUID uuid = bootloader ? BOOTLOADER_ADVERT : APPLICATION_ADVERT;
        record.put((byte) 22).put((byte) 0x21)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits())
                .put((byte) company).order(ByteOrder.BIG_ENDIAN).putInt(serial);
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record.array()));
        ScanResult result = new ScanResult(device, scanRecord, -50, System.nanoTime());
        BluetoothManager manager = (BluetoothManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        for (ScanCallback callback : shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The SDK opened a GATT connection: offer the services, and see what the SDK writes. */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        sdk = shadowOf(newGatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(PROTO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        in = new BluetoothGattCharacteristic(PROTO_IN_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        in.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        service.addCharacteristic(in);
        service.addCharacteristic(new BluetoothGattCharacteristic(PROTO_OUT_CHAR, write, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(PROTO_OUT_CHAR2, write, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(in);
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    dropLink();
                }
                sdk.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                sdk.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                receive(characteristic.getValue().clone());
                sdk.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // The Gino accepts the connection shortly after it is asked for.
        air.schedule(() -> { newGatt.connect(); }, 20, TimeUnit.MILLISECONDS);
    }

    /** The link is gone: subscriptions stop and half-received packets are dropped. */
    private synchronized void dropLink() {
        for (ScheduledFuture<?> subscription : subscriptions.values()) {
            subscription.cancel(false);
        }
        subscriptions.clear();
        received.reset();
    }

    /** Ends the link from the Gino's side, as a reboot does. */
    public void disconnect() {
        BluetoothGatt current = gatt;
        if (current != null) {
            air.schedule(current::disconnect, 20, TimeUnit.MILLISECONDS);
        }
    }

    /** Collects the 20-byte chunks the SDK writes and handles each whole packet they hold. */
    private synchronized void receive(byte[] chunk) {
        received.write(chunk, 0, chunk.length);
        byte[] buffer = received.toByteArray();
        int start = 0;
        while (true) {
            while (start + 1 < buffer.length && !(buffer[start] == 0x44 && buffer[start + 1] == 0x51)) {
                start++;
            }
            int length = packetLength(buffer, start);
            if (length < 0 || start + length > buffer.length) {
                break;
            }
            byte[] packet = Arrays.copyOfRange(buffer, start, start + length);
            start += length;
            air.schedule(() -> handle(packet), 5, TimeUnit.MILLISECONDS);
        }
        received.reset();
        received.write(buffer, start, buffer.length - start);
    }

    /** The whole length of the packet at start, or -1 while its header is incomplete. */
    private int packetLength(byte[] b, int start) {
        if (bootloader) {
            return start + 3 < b.length ? (b[start + 2] & 0xFF) + 5 : -1;
        }
        if (start + 5 >= b.length) {
            return -1;
        }
        boolean longLength = (b[start + 2] & 0x20) != 0;
        int length = longLength ? ((b[start + 4] & 0xFF) << 8) | (b[start + 5] & 0xFF) : b[start + 4] & 0xFF;
        return length + (longLength ? 7 : 6);
    }

    private void handle(byte[] packet) {
        try {
            if (bootloader) {
                handleBootloader(packet);
            } else {
                handleApplication(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- application -------------------------------------------------------------------------

    private void handleApplication(byte[] packet) throws Exception {
        int headerLength = (packet[2] & 0x20) != 0 ? 6 : 5;
        if (checksum(packet, 0, packet.length - 1) != (packet[packet.length - 1] & 0xFF)) {
            return;
        }
        int mid = packet[3] & 0xFF;
        byte[] payload = Arrays.copyOfRange(packet, headerLength, packet.length - 1);
        switch (mid) {
            case 0x70: // CIAO: protocol version 1, MSS 255
                send(0x70, new byte[]{0x00, 0x01, 0x01, 0x04, 0x02, 0x00, (byte) 0xFF});
                break;
            case 0x01: // AUTH_CAPA_REQ: AES256 is offered
                send(0x02, new byte[]{1});
                break;
            case 0x03: // AUTH_REQ: a fresh challenge
                challenge = new byte[16];
                random.nextBytes(challenge);
                send(0x05, challenge);
                break;
            case 0x05: // AUTH_EXTRA: the response to the challenge
                authenticate(payload);
                break;
            case 0x10: // SUPPORTED_CH_REQ: CAN channel 0 and generic channel 0, no options
                send(0x11, new byte[]{0x00, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00});
                break;
            case 0x12: // CH_CONFIG_REQ: every offered channel is accepted
                send(0x13, payload);
                break;
            case 0x22: // READ_REQ
                sendValues(readRecords(payload, false));
                break;
            case 0x23: // SUBSCRIBE_REQ
                for (int[] record : readRecords(payload, false)) {
                    subscribe(record, DEFAULT_PERIOD_MS);
                }
                break;
            case 0x26: // UNSUBSCRIBE_REQ
            case 0x34: // UNSUBSCRIBE_CAN_REQ
                for (int[] record : readRecords(payload, mid == 0x34)) {
                    ScheduledFuture<?> subscription = subscriptions.remove(record[1]);
                    if (subscription != null) {
                        subscription.cancel(false);
                    }
                }
                break;
            case 0x33: // SUBSCRIBE_CAN_REQ
                subscribeCan(payload);
                break;
            case 0x27: // WRITE_REQ
                write(payload);
                break;
            case 0x35: // WRITE_CAN_REQ
                writeCan(payload);
                break;
            case 0x71: // CLOSE
                send(0x71, new byte[0]);
                break;
            default:
                break;
        }
    }

    /** AUTH_EXTRA: the right response gets AUTH_OK, encrypted with the session key; else AUTH_KO. */
    private void authenticate(byte[] response) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(developerKey.getBytes(StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
        byte[][] b = new byte[5][];
        b[0] = challenge;
        for (int i = 1; i <= 4; i++) {
            b[i] = aes.doFinal(b[i - 1]);
        }
        if (challenge == null || !Arrays.equals(response, b[1])) {
            send(0x07, new byte[0]);
            return;
        }
        byte[] sessionKey = ByteBuffer.allocate(32).put(b[2]).put(b[3]).array();
        Cipher session = Cipher.getInstance("AES/CBC/NoPadding");
        session.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(b[4]));
        byte[] ok = new byte[16];
        ok[0] = 0x4F;
        ok[1] = 0x4B;
        send(0x06, session.doFinal(ok));
    }

    /**
     * The records of a data request: [channel][id hdr][id low byte for a long id], or for a CAN
     * unsubscribe the ids alone. Each record is given as {channel, id}.
     */
    private List<int[]> readRecords(byte[] payload, boolean idsOnly) {
        List<int[]> records = new ArrayList<>();
        ByteBuffer bb = ByteBuffer.wrap(payload);
        while (bb.remaining() >= (idsOnly ? 1 : 2)) {
            int channel = idsOnly ? 0 : bb.get() & 0xFF;
            records.add(new int[]{channel, readId(bb)});
        }
        return records;
    }

    private static int readId(ByteBuffer bb) {
        int first = bb.get() & 0xFF;
        return (first & 0x80) != 0 ? ((first & 0x3F) << 8) | (bb.get() & 0xFF) : first & 0x3F;
    }

    /** Sends the value of a generic-channel property now and then every period. */
    private void subscribe(int[] record, int periodMs) {
        ScheduledFuture<?> old = subscriptions.put(record[1], air.scheduleAtFixedRate(
                () -> sendValues(List.of(record)), 0, periodMs, TimeUnit.MILLISECONDS));
        if (old != null) {
            old.cancel(false);
        }
    }

    /**
     * SUBSCRIBE_CAN_REQ records: [channel type][id][frame id | endian << 29 (4)][start bit (2)]
     * [length in bits (2)][rate << 2 | sample mode (2)][save mode << 6]. The signal's raw value
     * goes out, in whole bytes, big-endian, every rate ms.
     */
    private void subscribeCan(byte[] payload) {
        ByteBuffer bb = ByteBuffer.wrap(payload);
        while (bb.remaining() >= 12) {
            bb.get();
            int id = readId(bb);
            long frameId = bb.getInt() & 0x1FFFFFFFL;
            int startBit = bb.getShort() & 0xFFFF;
            int bits = bb.getShort() & 0xFFFF;
            int rate = (bb.getShort() & 0xFFFF) >> 2;
            bb.get();
            int bytes = (bits + 7) / 8;
            ScheduledFuture<?> old = subscriptions.put(id, air.scheduleAtFixedRate(() -> {
                long value = canSignals.getOrDefault(canKey(frameId, startBit), 0L);
                byte[] data = new byte[bytes];
                for (int i = 0; i < bytes; i++) {
                    data[bytes - 1 - i] = (byte) (value >> (8 * i));
                }
                send(0x30, record(0, id, data));
            }, 0, Math.max(rate, 10), TimeUnit.MILLISECONDS));
            if (old != null) {
                old.cancel(false);
            }
        }
    }

    public static long canKey(long frameId, int startBit) {
        return (frameId << 16) | startBit;
    }

    /** WRITE_REQ records: [channel][id hdr][id low][length][data]; commands are answered. */
    private void write(byte[] payload) {
        ByteBuffer bb = ByteBuffer.wrap(payload);
        while (bb.remaining() >= 3) {
            bb.get();
            int first = bb.get(bb.position()) & 0xFF;
            int id = readId(bb);
            int length = (first & 0x40) != 0 ? bb.getShort() & 0xFFFF : bb.get() & 0xFF;
            byte[] data = new byte[length];
            bb.get(data);
            written.put(id, data);
            if (id == SDK_TO_GINO) {
                command(data);
            } else if (id == SMARTPHONE_TO_GINO) {
                sdfCommand(data);
            }
        }
    }

    /**
     * WRITE_CAN_REQ records: [channel type][type info: long id, long length, id high][id low]
     * [frame id | endian << 29 (4)][mode & 3 | rate << 2 (2)][length (1 or 2)][data].
     */
    private void writeCan(byte[] payload) {
        ByteBuffer bb = ByteBuffer.wrap(payload);
        while (bb.remaining() >= 8) {
            bb.get();
            int info = bb.get() & 0xFF;
            if ((info & 0x80) != 0) {
                bb.get();
            }
            int frameId = bb.getInt() & 0x1FFFFFFF;
            int modeAndRate = bb.getShort() & 0xFFFF;
            int length = (info & 0x40) != 0 ? bb.getShort() & 0xFFFF : bb.get() & 0xFF;
            int[] entry = new int[3 + length];
            entry[0] = frameId;
            entry[1] = modeAndRate & 3;
            entry[2] = modeAndRate >> 2;
            for (int i = 0; i < length; i++) {
                entry[3 + i] = bb.get() & 0xFF;
            }
            canWrites.add(entry);
        }
    }

    /** A command on SDKToGino, answered on GinoToSDK (GinoContract.StandardProtocolFunction). */
    private void command(byte[] request) {
        switch (request[0]) {
            case 0x00:
                reply(GINO_TO_SDK, 0x00, concat(applicationVersion, libraryVersion));
                break;
            case 0x01:
                reply(GINO_TO_SDK, 0x01, bootloaderVersion);
                break;
            case 0x0C:
                reply(GINO_TO_SDK, 0x0C, new byte[]{(byte) bootloaderState});
                break;
            case 0x10:
                signalCommands.add(request);
                break;
            case 0x20:
                // A reset restarts into the bootloader, which then waits for a firmware.
                reply(GINO_TO_SDK, 0x20, new byte[]{0});
                air.schedule(() -> {
                    bootloader = true;
                    disconnect();
                }, 50, TimeUnit.MILLISECONDS);
                break;
            default:
                break;
        }
    }

    /** A command on SmartphoneToGino, answered on GinoToSmartphone (SdfBtmContract). */
    private void sdfCommand(byte[] request) {
        int slot = request.length > 1 ? request[1] & 0xFF : 0;
        switch (request[0]) {
            case 0x00: // gracefully release
                reply(GINO_TO_SMARTPHONE, 0x00, new byte[]{0});
                break;
            case 0x10: // flash status: slot count, then each slot's status
                reply(GINO_TO_SMARTPHONE, 0x10, concat(new byte[]{(byte) flashSlots.length}, flashSlots));
                break;
            case 0x11: // erase a slot: partition, slot
                flashSlots[slot] = 0;
                reply(GINO_TO_SMARTPHONE, 0x11, new byte[]{0, (byte) slot});
                break;
            case 0x12: // data of a slot: slots, partitions
                reply(GINO_TO_SMARTPHONE, 0x12, new byte[]{(byte) flashSlots.length, 1});
                break;
            case 0x13: // start or stop the data of a slot: slot, mode
                reply(GINO_TO_SMARTPHONE, 0x13, new byte[]{(byte) slot, request[2], 0});
                break;
            case 0x20: // store the configuration id (up to 6 characters, 0xFF after them)
                int end = 1;
                while (end < request.length && end < 7 && request[end] != (byte) 0xFF) {
                    end++;
                }
                configurationId = new String(request, 1, end - 1, StandardCharsets.US_ASCII);
                reply(GINO_TO_SMARTPHONE, 0x20, new byte[]{0});
                break;
            case 0x21: // configuration id: status, 6 characters
                byte[] id = Arrays.copyOf(configurationId.getBytes(StandardCharsets.US_ASCII), 6);
                reply(GINO_TO_SMARTPHONE, 0x21, concat(new byte[]{0}, id));
                break;
            case 0x30: // data log mode START (0) turns logging on, STOP (1) off
                dataLogStatus = request[1] == 0 ? 1 : 0;
                reply(GINO_TO_SMARTPHONE, 0x30, new byte[]{(byte) dataLogStatus, 0});
                break;
            case 0x31:
                reply(GINO_TO_SMARTPHONE, 0x31, new byte[]{(byte) dataLogStatus});
                break;
            default:
                break;
        }
    }

    /** A command reply: [function, data...] padded with 0xFF to 8 bytes, as VALUE_UPDATED. */
    private void reply(int property, int function, byte[] data) {
        byte[] value = new byte[Math.max(8, data.length + 1)];
        Arrays.fill(value, (byte) 0xFF);
        value[0] = (byte) function;
        System.arraycopy(data, 0, value, 1, data.length);
        send(0x30, record(0, property, value));
    }

    /** VALUE_UPDATED with the values of the generic-channel properties asked for, if set. */
    private void sendValues(List<int[]> records) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int[] r : records) {
            byte[] value = values.get(r[1]);
            if (value != null) {
                payload.writeBytes(record(r[0], r[1], value));
            }
        }
        if (payload.size() > 0) {
            send(0x30, payload.toByteArray());
        }
    }

    /** One VALUE_UPDATED record: [channel][id hdr][id low][length][data]. */
    static byte[] record(int channel, int id, byte[] data) {
        ByteBuffer bb = ByteBuffer.allocate(data.length + 6);
        bb.put((byte) channel);
        boolean longLength = data.length > 255;
        if (id >= 0x40) {
            bb.put((byte) (0x80 | (longLength ? 0x40 : 0) | (id >> 8))).put((byte) id);
        } else {
            bb.put((byte) ((longLength ? 0x40 : 0) | id));
        }
        if (longLength) {
            bb.putShort((short) data.length);
        } else {
            bb.put((byte) data.length);
        }
        bb.put(data);
        return Arrays.copyOf(bb.array(), bb.position());
    }

    /** Sends an application packet: 44 51 hdr0 MID LEN (LEN_EXT) payload CHK. */
    void send(int mid, byte[] payload) {
        boolean longLength = payload.length > 255;
        ByteBuffer bb = ByteBuffer.allocate(payload.length + 7);
        bb.put((byte) 0x44).put((byte) 0x51).put((byte) (longLength ? 0x20 : 0)).put((byte) mid);
        if (longLength) {
            bb.putShort((short) payload.length);
        } else {
            bb.put((byte) payload.length);
        }
        bb.put(payload);
        bb.put((byte) checksum(bb.array(), 0, bb.position()));
        notifySdk(Arrays.copyOf(bb.array(), bb.position()));
    }

    /** A notification on PROTO_IN_CHAR, as the SDK reads it: the value is set first. */
    @SuppressWarnings("deprecation")
    private synchronized void notifySdk(byte[] packet) {
        if (gatt == null || in == null) {
            return;
        }
        in.setValue(packet);
        sdk.onCharacteristicChanged(gatt, in);
    }

    static int checksum(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += b[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    // ---- bootloader --------------------------------------------------------------------------

    /**
     * Bootloader packets: 44 51 LEN CMD payload[LEN] CHK, CHK = ~(sum of LEN..last payload byte).
     * SEED request, CHECK_KEY_ID against the bootloader key, the firmware request and its 64-byte
     * fragments, state OK, protect and disconnect are each acknowledged; commands are answered.
     */
    private void handleBootloader(byte[] packet) {
        int cmd = packet[3] & 0xFF;
        byte[] payload = Arrays.copyOfRange(packet, 4, packet.length - 1);
        boolean valid = (~checksum(packet, 2, packet.length - 1) & 0xFF) == (packet[packet.length - 1] & 0xFF);
        switch (cmd) {
            case 0x02:
                seed = new byte[4];
                random.nextBytes(seed);
                sendBootloader(0x02, seed);
                break;
            case 0x03:
                sendBootloader(valid && seed != null && Arrays.equals(payload, expectedKey()) ? 0x00 : 0x7F, new byte[0]);
                break;
            case 0x01:
                sendBootloader(0x01, bootloaderVersion);
                break;
            case 0x04:
                sendBootloader(0x04, unitDescription.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x0C:
                sendBootloader(0x0C, new byte[]{(byte) bootloaderState});
                break;
            case 0x14:
                sendBootloader(0x14, applicationVersion);
                break;
            case 0x06: // firmware request: start address and size, little-endian
                imageSize = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
                image = new ByteArrayOutputStream();
                sendBootloader(0x00, new byte[0]);
                break;
            case 0x07:
                if (!valid || image == null || payload.length != 64 || image.size() + 64 > flashSize + 63) {
                    refusedFragments++;
                    sendBootloader(0x7F, new byte[0]);
                } else {
                    image.writeBytes(payload);
                    sendBootloader(0x00, new byte[0]);
                }
                break;
            case 0x0B: // the image is complete: it is kept when its size matches
                byte[] received = image == null ? new byte[0] : image.toByteArray();
                if (received.length >= imageSize) {
                    firmware = Arrays.copyOf(received, imageSize);
                    bootloaderState = 0xF3;
                }
                sendBootloader(0x00, new byte[0]);
                break;
            case 0x09:
                sendBootloader(0x00, new byte[0]);
                break;
            case 0x13: // disconnect: the Gino restarts into the application
                sendBootloader(0x00, new byte[0]);
                air.schedule(() -> {
                    bootloader = false;
                    disconnect();
                }, 50, TimeUnit.MILLISECONDS);
                break;
            default:
                break;
        }
    }

    /** The key a client must send for the last seed (DQV2ProtocolParser's seed and key rule). */
    private byte[] expectedKey() {
        long sum = (ByteBuffer.wrap(seed).getInt() & 0xFFFFFFFFL) + (ByteBuffer.wrap(bootloaderKey, 0, 4).getInt() & 0xFFFFFFFFL);
        byte[] key = {(byte) (sum >> 24), (byte) (sum >> 16), (byte) sum, (byte) (sum >> 8)};
        for (int i = 0; i < 4; i++) {
            key[i] ^= bootloaderKey[16 + i];
        }
        return key;
    }

    private void sendBootloader(int cmd, byte[] payload) {
        byte[] packet = new byte[payload.length + 5];
        packet[0] = 0x44;
        packet[1] = 0x51;
        packet[2] = (byte) payload.length;
        packet[3] = (byte) cmd;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        packet[packet.length - 1] = (byte) ~checksum(packet, 2, packet.length - 1);
        notifySdk(packet);
    }
}
