/*
 * Wires Gino support into the shared registries held by SharedObjects.MAIN_INSTANCE.
 * installGinoSupport runs three steps in order. It registers a GinoDiscoverer, installs a
 * GinoLEHardwareModule reporting to CoreLogic.MAIN_INSTANCE, and re-puts the driver module stored
 * under Defs.DMID_DRALELIX_V2. Failures in these steps are only logged, not returned. Alongside it
 * are helpers that pre-build a cached configuration, compare JSON texts by structure and pick a
 * hardware identifier for a unit.
 */
package com.dralelix.sdk.core;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

@SuppressWarnings({"WeakerAccess","unused"})
public class GinoSupportUtils {


    public final static Integer     BLE_IDENTIFIER          = Defs.HWID_BLE;


    // Stores the marshalled configuration under "DQObject-" followed by the serial, so a later
    // lookup by that serial finds it already built.
    public static void      preheatCachedConfiguration(String serial, String objectName){
        GinoConfiguration ginoConfiguration = GinoConfigurationManager.SHARED.createConfiguration(serial,objectName);
        String 		serializedConfiguration = GinoConfigurationManager.SHARED.marshal(ginoConfiguration);
        SharedObjects.MAIN_INSTANCE.saveToCache("DQObject-" + serial ,serializedConfiguration);
    }

    // Compares parsed trees, so formatting and object key order do not matter while array order
    // does: {"a":1,"b":2} equals { "b" : 2, "a" : 1 }. Text that fails to parse prints a stack
    // trace and yields false.
    private static boolean compareJson(String jsonString1, String jsonString2){
        ObjectMapper    objectMapper = new ObjectMapper();
        try {
            JsonNode  node1 = objectMapper.readTree(jsonString1);
            JsonNode  node2 = objectMapper.readTree(jsonString2);
            return node1.equals(node2);
        } catch (IOException iE){
            iE.printStackTrace();
        }
        return  false;

    }

    // Creates the module through its no-argument constructor; any exception on that path, such as
    // a missing or throwing constructor, returns false before the registry is touched.
    static  boolean     installGinoHardwareModule(Class<? extends HardwareModule> hardwareModuleClass){
        try {
            HardwareModule hardwareModule = hardwareModuleClass.getDeclaredConstructor().newInstance();
            HardwareModule currentHardwareModule = SharedObjects.MAIN_INSTANCE.availableHardwareModules.get(hardwareModule.getIdentifier());
            // A module already registered under the same identifier loses its listener before
            // being replaced, so it stops reporting to the core logic.
            if (currentHardwareModule != null  ) currentHardwareModule.setListener(null);
            hardwareModule.setListener(CoreLogic.MAIN_INSTANCE);
            // Only the put runs while holding the SharedObjects.MAIN_INSTANCE monitor.
            synchronized(SharedObjects.MAIN_INSTANCE) {

                SharedObjects.MAIN_INSTANCE.availableHardwareModules.put(hardwareModule.getIdentifier(), hardwareModule);
                return true;
            }
        } catch (Exception e) {

            return false;
        }
    }

    // Replaces any discoverer already stored under the same identifier and returns true in every
    // case.
    static   boolean  installGinoDiscoverer(GinoConfigurationDelegate ginoConfigurationDelegate){
        GinoDiscoverer  ginoDiscoverer = new GinoDiscoverer(CoreLogic.MAIN_INSTANCE,ginoConfigurationDelegate);
        SharedObjects.MAIN_INSTANCE.availableDiscoverers.put(ginoDiscoverer.getIdentifier(), ginoDiscoverer);
        return true;
    }

    // Picks whichever identifier the collection's iterator yields first, so with several the
    // choice follows that collection's ordering; returns null when the unit has none.
    static HardwareIdentifier getHardwareIdentifier(DQUnit dqUnit) {
        //  This is provisional.
        //  There should be logic here for deciding the best hardwareIdentifier
        if ( dqUnit.hardwareIdentifiers.size() > 0 ) return dqUnit.hardwareIdentifiers.iterator().next();
        return  null;
    }

    static void          patchGinoDriver(){
        // Reads the module stored under Defs.DMID_DRALELIX_V2 and puts that same reference back
        // under the same key.
        DriverModule    driverModule = SharedObjects.MAIN_INSTANCE.availableDriverModules.get(Defs.DMID_DRALELIX_V2);
        SharedObjects.MAIN_INSTANCE.availableDriverModules.put(Defs.DMID_DRALELIX_V2, driverModule);
    }

    static  void        installGinoSupport(GinoConfigurationDelegate ginoConfigurationDelegate){

        //  Lets install the Discoverer
        boolean discovererIsInstalledSuccessfully = GinoSupportUtils.installGinoDiscoverer(ginoConfigurationDelegate);
        if ( discovererIsInstalledSuccessfully ) Log.d("GINOMANAGER","Did Load Discoverer: " + GinoDiscoverer.class.getCanonicalName());
        else  Log.d("GINOMANAGER","Could Not Load Discoverer: " + GinoDiscoverer.class.getCanonicalName());

        //  Lets try to install the HardwareModule
        boolean hardwareModuleIsInstalledSuccessfully = installGinoHardwareModule(GinoLEHardwareModule.class);
        // A failed hardware module install is only logged; the driver step below still runs.
        if ( hardwareModuleIsInstalledSuccessfully ) Log.d("GINOMANAGER","Did Load HardwareModule: " + GinoLEHardwareModule.class.getCanonicalName());
        else  Log.d("GINOMANAGER","Could Not HardwareModule: " + GinoLEHardwareModule.class.getCanonicalName());

        //  Re-register the driver module with identifier 3
        patchGinoDriver();
    }

}
