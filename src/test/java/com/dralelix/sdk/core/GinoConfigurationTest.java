/*
 * Checks how a DBC imported on CAN bus 0 becomes configuration properties, and how a discovered
 * Gino whose configuration was preheated into the cache is reported as a ready DQObject. Both
 * tests work through the shared GinoConfigurationManager singleton. setCustomConfigurationDelegate
 * and importDbc are called before createConfiguration, so the configuration is built from the
 * delegate and DBCs the manager holds by then. The second test then rebuilds the expected property
 * names from createConfiguration. It compares them with what the discovered object exposes.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dralelix.sdk.core.GinoConfiguration.ObjectPropertyConf;
import com.dralelix.sdk.core.GinoConfiguration.PropertyConf;
import com.dralelix.sdk.core.dbc.Dbc;
import com.dralelix.sdk.core.dbc.DbcReader;
import com.dralelix.sdk.utils.FormulaParser;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * DBC import and configuration building, cached per serial and read back into a DQObject.
 */
@RunWith(RobolectricTestRunner.class)
public class GinoConfigurationTest {

    /** One frame with an Intel signal and a signed Motorola one. */
    static final String DBC = "VERSION \"\"\n\n"
            + "BO_ 2364540158 EEC1: 8 Engine\n"
            + " SG_ EngineSpeed : 24|16@1+ (0.125,0) [0|8031.875] \"rpm\" Vector__XXX\n"
            + " SG_ OilTemp : 7|12@0- (0.5,10) [-1000|1000] \"degC\" Vector__XXX\n";

    /** Puts DBC on bus 0 as GinoManager.importDbc does. */
    static void importDbc() {
        // DbcReader parses the text from a UTF-8 byte stream. The bus index 0 matters because
        // find() only accepts properties whose channelConf.type is 0, which these tests treat as
        // the bus number.
        Dbc dbc = DbcReader.importFrom(new ByteArrayInputStream(DBC.getBytes(StandardCharsets.UTF_8)));
        GinoConfigurationManager.SHARED.setDbc(dbc, 0);
    }

    /** Property name of a signal (or, with null, of the frame) under the manager's naming flag. */
    static String name(String signal) {
        // For the frame itself, the frame name goes first and the parent is null. For a signal,
        // the frame name is passed as the third argument. Asking createPropertyName keeps the
        // expected names in step with however the manager builds them.
        return signal == null ? GinoConfigurationManager.SHARED.createPropertyName("EEC1", 0, null)
                : GinoConfigurationManager.SHARED.createPropertyName(signal, 0, "EEC1");
    }

    /**
     * Returns the first bus-0 property with this name. The same names appear on buses 1 and 2 once
     * more DBCs are set, which is why the type check is needed. It throws AssertionError instead
     * of returning null, so a missing property fails with its name in the message.
     */
    static ObjectPropertyConf find(List<ObjectPropertyConf> properties, String name) {
        for (ObjectPropertyConf p : properties) {
            if (p.propertyName.equals(name) && p.channelConf.type == 0) return p;
        }
        throw new AssertionError("no bus 0 property " + name);
    }

    /**
     * Expects the 12 standard properties first, then the EEC1 frame and its two signals. The frame
     * takes 0x30 for both read and write, and the signals take 0x31 and 0x32 in the order the DBC
     * lists them.
     */
    @Test
    public void dbcFramesAndSignalsBecomeCanPropertiesAfterTheStandardOnes() {
        GinoConfigurationManager.SHARED.setCustomConfigurationDelegate(new SdfBtmPlugin());
        importDbc();

        List<ObjectPropertyConf> properties = GinoConfigurationManager.SHARED.createConfiguration("1a2b", "Tractor").objectProperties;
        List<ObjectPropertyConf> standard = GinoConfigurationManager.SHARED.getAppStandardProperties();
        assertEquals(12, standard.size());
        assertEquals(GinoContract.StandardProperties.GinoToSDK, GinoContract.StandardProperties.findByName("GinoToSDK"));
        // The comparison is by index, so the DBC properties must not be placed before or among the
        // standard ones, and the standard order must be kept.
        for (int i = 0; i < standard.size(); i++) {
            assertEquals(standard.get(i).propertyName, properties.get(i).propertyName);
        }

        ObjectPropertyConf frame = find(properties, name(null));
        assertEquals(0x30, frame.propertyReadConf.identifier);
        assertEquals(0x30, frame.propertyWriteConf.identifier);
        // 2364540158 is above the int range (2147483648 and up), so the message id is compared as
        // a long. The frame covers the 64 bits of its 8-byte payload, starting at bit 0.
        assertEquals(2364540158L, (long) frame.channelConf.messageId);
        assertEquals(64, (int) frame.channelConf.len);
        assertEquals(0, (int) frame.channelConf.startBit);

        // The Intel start bit is kept; the Motorola MSB 7 of a 12-bit signal becomes LSB 12.
        assertSignal(find(properties, name("EngineSpeed")), 0x31, 24, 16, 1, false, 0.125, 0, "rpm");
        // OilTemp is @0-, which means Motorola (endian 0) and signed. Counting 12 bits down from
        // bit 7 in Motorola order takes bits 7..0 of the first byte, then 15..12 of the next,
        // which ends at 12.
        assertSignal(find(properties, name("OilTemp")), 0x32, 12, 12, 0, true, 0.5, 10, "degC");
    }

    private static void assertSignal(ObjectPropertyConf p, long id, int startBit, int len, int endian,
                                     boolean signed, double factor, double offset, String um) {
        PropertyConf read = p.propertyReadConf;
        assertNull(p.propertyWriteConf);
        assertEquals(id, read.identifier);
        assertEquals(DQDataType.DQ_NUMBER.ordinal(), read.dataType);
        assertEquals(startBit, (int) p.channelConf.startBit);
        assertEquals(len, (int) p.channelConf.len);
        assertEquals(endian, (int) p.channelConf.endian);
        assertEquals(signed, p.channelConf.isSigned());
        assertEquals(2364540158L, (long) p.channelConf.messageId);
        assertEquals(um, p.propertyUm);
        // initialValue * factor -> a, a + offset -> result
        assertEquals(FormulaV1.operatorType.MULTIPLY.ordinal(), read.conversionFormulas.get(0).operator);
        assertEquals(factor, read.conversionFormulas.get(0).secondOperand.value, 0);
        assertEquals(FormulaV1.operatorType.SUM.ordinal(), read.conversionFormulas.get(1).operator);
        assertEquals("a", read.conversionFormulas.get(1).firstOperand.value);
        assertEquals(offset, read.conversionFormulas.get(1).secondOperand.value, 0);
    }

    /**
     * Follows one Gino from preheat to a ready object. preheatCachedConfiguration stores JSON
     * under DQObject-<serial>. onDQUnitDiscovered hands the unit over with a Bluetooth identifier.
     * The proxy listener queues each object passed to onNewObjectDiscovered so the test thread can
     * wait for it.
     */
    @Test
    public void discoveredGinoGetsItsCachedConfigurationAndBecomesReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Declares Bluetooth LE support on the shadow package manager before Gino support is
        // installed, so the Bluetooth path can be used under Robolectric.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SharedObjects.MAIN_INSTANCE.setAppCtx(app);
        GinoSupportUtils.installGinoSupport(new GinoConfigurationDelegate() {
            public Set<Integer> getScanIncludedCompanies() { return Collections.emptySet(); }
            public ConnectionContract.Advertisement getAdvertisement() { return ConnectionContract.Advertisement.APPLICATION; }
        });
        GinoConfigurationManager.SHARED.setCustomConfigurationDelegate(new SdfBtmPlugin());
        importDbc();
        BlockingQueue<DQObject> discovered = new LinkedBlockingQueue<>();
        // A dynamic proxy implements every DQManagerListener method at once. It records
        // discoveries, answers provideApplicationContext with the test application, and leaves all
        // other calls to nothing().
        DQManager.MAIN_INSTANCE.setListener((DQManagerListener) Proxy.newProxyInstance(
                DQManagerListener.class.getClassLoader(), new Class<?>[]{DQManagerListener.class}, (proxy, m, a) -> {
                    if (m.getName().equals("onNewObjectDiscovered")) discovered.add((DQObject) a[0]);
                    return m.getName().equals("provideApplicationContext") ? app : nothing(proxy, m, a);
                }));

        // What GinoDiscoverer does for each Gino it finds: preheat, then report the unit.
        GinoSupportUtils.preheatCachedConfiguration("c0ffee", "Tractor 7");
        GinoSupportUtils.preheatCachedConfiguration("c0ffef", "Tractor 8");
        // The preheat is read back from the cache itself. Each serial has its own key and keeps
        // its own name, so preheating c0ffef did not overwrite c0ffee.
        JSONObject json = new JSONObject(SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-c0ffee"));
        assertEquals("Tractor 7", json.getString("objectName"));
        assertEquals("c0ffee", json.getString("serialNumber"));
        assertEquals("Tractor 8", new JSONObject(SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-c0ffef")).getString("objectName"));

        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        CoreLogic.MAIN_INSTANCE.onDQUnitDiscovered("c0ffee",
                new BluetoothLEIdentifier(bluetooth.getAdapter().getRemoteDevice("00:11:22:33:44:55")));
        ShadowSystemClock.advanceBy(Duration.ofMillis(10)); // ServerRequests' made-up server delay

        // poll waits up to 5 s for the delivery and returns null on timeout, which assertNotNull
        // turns into a failure.
        DQObject gino = discovered.poll(5, TimeUnit.SECONDS);
        assertNotNull(gino);
        assertEquals("c0ffee", gino.getObjectId());
        assertEquals("Tractor 7", gino.getName());
        assertTrue(gino.isReady());

        // The expected names are rebuilt with the same serial and name. The discovered object must
        // expose exactly these properties, none missing and none extra.
        Set<String> expected = new HashSet<>();
        for (ObjectPropertyConf p : GinoConfigurationManager.SHARED.createConfiguration("c0ffee", "Tractor 7").objectProperties) {
            expected.add(p.propertyName);
        }
        assertEquals(expected, gino.getPropertiesByName().keySet());

        // SDKToGino is write-only with identifier 0 and raw data. SmartphoneToGino writes on 32,
        // and GinoToSmartphone reads on 33 over channel type 255, apart from the bus numbers 0 to
        // 2 used by CAN properties.
        DraleLixProperty sdkToGino = (DraleLixProperty) gino.getPropertiesByName().get("SDKToGino");
        assertFalse(sdkToGino.isReadable());
        assertEquals(0, sdkToGino.getWritePropConf().identifier);
        assertEquals(DQDataType.DQ_RAW, sdkToGino.getWriteDataType());
        DraleLixProperty toGino = (DraleLixProperty) gino.getPropertiesByName().get("SmartphoneToGino");
        assertEquals(32, toGino.getWritePropConf().identifier);
        DraleLixProperty fromGino = (DraleLixProperty) gino.getPropertiesByName().get("GinoToSmartphone");
        assertEquals(33, fromGino.getReadPropConf().identifier);
        assertEquals(255, fromGino.getChannelProperty().channel.channelType);

        DraleLixProperty oil = (DraleLixProperty) gino.getPropertiesByName().get(name("OilTemp"));
        assertEquals(DQDataType.DQ_NUMBER, oil.getReadDataType());
        assertEquals(0, oil.getChannelProperty().channel.channelType);
        assertEquals(12, oil.getChannelProperty().configuration.getInt("startBit"));
        assertTrue(oil.getChannelProperty().configuration.getBoolean("isSigned"));
        // Worked through the formula: a raw -100 times 0.5 gives -50, and -50 plus 10 gives -40,
        // so the DBC factor and offset reach the formula unchanged. The 1e-9 tolerance absorbs
        // floating-point error.
        assertEquals(-40.0, FormulaParser.compute(oil.getReadPropConf().conversionFormula, -100), 1e-9);
        assertEquals("degC", oil.getUm());

        // With a DBC on each of three buses every CAN property still gets an identifier of its own.
        GinoConfigurationManager.SHARED.setDbc(DbcReader.importFrom(new ByteArrayInputStream(DBC.getBytes(StandardCharsets.UTF_8))), 1);
        GinoConfigurationManager.SHARED.setDbc(DbcReader.importFrom(new ByteArrayInputStream(DBC.getBytes(StandardCharsets.UTF_8))), 2);
        Set<Object> identifiers = new HashSet<>();
        for (ObjectPropertyConf p : GinoConfigurationManager.SHARED.createConfiguration("c0ffee", "Tractor 7").objectProperties) {
            if (p.channelConf.type <= 2) identifiers.add(p.propertyReadConf.identifier);
        }
        assertEquals(9, identifiers.size());
    }

    /** Default answer of a test listener. */
    static Object nothing(Object proxy, Method m, Object[] a) {
        switch (m.getName()) {
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == a[0];
            case "toString": return "test listener";
            default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }
    }
}
