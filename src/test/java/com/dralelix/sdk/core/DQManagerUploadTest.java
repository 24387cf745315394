/*
 * Uploads a property value through DQManager and checks what the bench server stored: the unit
 * serial as objectId, the property name and the value as text. The test then removes the unit from
 * the server and uploads again. That second upload must end in onDataUploadFailed carrying its own
 * request id, and the server must store nothing new. Events.await matches each callback to the id
 * that uploadData returned.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;

import com.example.ginodevice.DqioUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DQManagerUploadTest {
    @Test
    public void aPropertyValueIsUploadedAndARefusedUploadFails() throws Exception {
        DQManagerBench bench = new DQManagerBench();
        DqioUnit unit = bench.unit("BLE0000000000001", "Tractor");
        // Discovery yields the DQObject whose properties were built from the server's
        // configuration for this unit.
        DQObject object = bench.discover(unit);
        DQProperty speed = object.getPropertiesByName().get(GinoContract.StandardProperties.GpsSpeedDirectionProperty.getName());
        // A recording proxy; each callback becomes {method name, args...}, so index 1 is the first
        // argument.
        DQDataUploadRequestListener listener = bench.events.listener(DQDataUploadRequestListener.class);

        // uploadData returns an id, and the listener must receive that same id as the first
        // argument of its callback.
        long id = DQManager.MAIN_INSTANCE.uploadData(listener, object, speed, new DQData(42), false);
        assertEquals(id, bench.events.await("onDataUploaded")[1]);
        JSONObject upload = bench.server.uploads.get(0);
        assertEquals(unit.serial, upload.getString("objectId"));
        assertEquals(speed.getName(), upload.getString("property"));
        // DQData(42) is stored as the text "42.0", as a double prints in Java.
        assertEquals("42.0", upload.getString("value"));

        // The server refuses data of a unit it no longer has.
        bench.server.removeUnit(unit.serial);
        long refused = DQManager.MAIN_INSTANCE.uploadData(listener, object, speed, new DQData(43), false);
        assertEquals(refused, bench.events.await("onDataUploadFailed")[1]);
        // The refused upload must not add to the server's list, which still holds only the first
        // value.
        assertEquals(1, bench.server.uploads.size());
    }
}
