/*
 * Holds the SDK's process-wide state in one enum constant: registries of discoverers, hardware
 * modules and driver modules built on first use, unit and object maps, the application context,
 * developer keys, connect mode and advertising data. Registries can grow later through loadModule,
 * which instantiates a class by reflection and keeps it only if its identifier is new. Unit and
 * object lookups are get-or-create, so each serial or id maps to one instance. The cache methods
 * need setAppCtx to have been called first; otherwise they return false or null.
 */
package com.dralelix.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As the only constant, MAIN_INSTANCE is built once, when the enum class is initialized, so the
 * constructor's registrations happen once.
 */
enum SharedObjects {
    MAIN_INSTANCE;
    SparseArray<Discoverer> availableDiscoverers = new SparseArray<>();
    /**
     * This is a shallow copy of availableDiscoverers taken at construction, so discoverers that
     * loadModule adds later are not in it.
     */
    SparseArray<Discoverer> enabledDiscoverers;
    SparseArray<DriverModule> availableDriverModules = new SparseArray<>();
    SparseArray<HardwareModule> availableHardwareModules = new SparseArray<>();
    /**
     * Every method here that reads or writes these two maps is synchronized on this instance, so
     * the get-then-put in the obtain methods cannot race. A null key throws NullPointerException
     * from ConcurrentHashMap.
     */
    private ConcurrentHashMap<String, DQUnit> unitsBySerial = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, DQObject> objectsById = new ConcurrentHashMap<>();
    private Context appCtx;
    private String developerKey,developerKeyBootloader;
    private ConnectionContract.ConnectMode connectMode;
    private AdvertisingData advertisingData;
    SharedObjects(){
        // Initialize all the discoverers and add them to the list
        Discoverer test = new TestDiscoverer(CoreLogic.MAIN_INSTANCE),
                ble = new BLEDiscoverer(CoreLogic.MAIN_INSTANCE),
                bt21 = new Bluetooth21Discoverer(CoreLogic.MAIN_INSTANCE),
                mqtt = new MqttDiscoverer(CoreLogic.MAIN_INSTANCE);
        availableDiscoverers.put(test.getIdentifier(), test);
        availableDiscoverers.put(ble.getIdentifier(), ble);
        availableDiscoverers.put(bt21.getIdentifier(), bt21);
        availableDiscoverers.put(mqtt.getIdentifier(), mqtt);
        // The clone is taken after all four puts, so each built-in discoverer starts enabled.
        enabledDiscoverers = availableDiscoverers.clone();

        // Initialize all the hardware modules that are currently available and add them to the list
        HardwareModule testHw = new TestHardwareModule(),
                bleHw = new BluetoothLEHardwareModule(),
                bt21Hw = new Bluetooth21HardwareModule();
        // Listeners are attached before registration, so a module fetched from the registry
        // already reports to CoreLogic.
        testHw.setListener(CoreLogic.MAIN_INSTANCE);
        bleHw.setListener(CoreLogic.MAIN_INSTANCE);
        bt21Hw.setListener(CoreLogic.MAIN_INSTANCE);
        // Each key is the module's getIdentifier() (Defs.HWID_*), which loadModule keys by too.
        availableHardwareModules.put(Defs.HWID_TEST, testHw);
        availableHardwareModules.put(Defs.HWID_BLE, bleHw);
        availableHardwareModules.put(Defs.HWID_BT21, bt21Hw);

        // Check if the MQTT libs are available in the classpath
        if(isClassLoaded("org.eclipse.paho.android.service.MqttAndroidClient") && isClassLoaded("org.eclipse.paho.client.mqttv3.MqttCallback")) {
            HardwareModule mqttHw = new MqttHardwareModule();
            mqttHw.setListener(CoreLogic.MAIN_INSTANCE);
            availableHardwareModules.put(Defs.HWID_GPRS, mqttHw);
        }

        // Initialize all the driver modules and add them to the list
        DraleLixIODriverModule dquiDriver = new DraleLixIODriverModule();
        DraleLixIOGprsDriverModule dquiGprsDriver = new DraleLixIOGprsDriverModule();
        DraleLixV2DriverModule dquiv2Driver = new DraleLixV2DriverModule();
        dquiDriver.setListener(CoreLogic.MAIN_INSTANCE);
        dquiGprsDriver.setListener(CoreLogic.MAIN_INSTANCE);
        dquiv2Driver.setListener(CoreLogic.MAIN_INSTANCE);
        // Driver modules are keyed by their own getIdentifier() values.
        availableDriverModules.put(dquiDriver.getIdentifier(), dquiDriver);
        availableDriverModules.put(dquiGprsDriver.getIdentifier(), dquiGprsDriver);
        availableDriverModules.put(dquiv2Driver.getIdentifier(), dquiv2Driver);
    }

    /**
     * This throws instead of returning null, so callers must catch DQNullContextException. The
     * field stays null until setAppCtx succeeds.
     */
    Context getAppCtx() throws DQNullContextException {
        if(appCtx == null){
            throw new DQNullContextException();
        } else return appCtx;
    }

    void setAppCtx(Context appCtx) throws DQNullContextException {
        if(appCtx == null){
            throw new DQNullContextException();
        } else this.appCtx = appCtx;
    }

    /**
     * Any mode other than APPLICATION gives the bootloader key, including null before
     * setConnectMode is first called; for example, with connectMode unset, the result is
     * developerKeyBootloader.
     */
    public String getDeveloperKey() {
        if(connectMode == ConnectionContract.ConnectMode.APPLICATION){
            return developerKey;
        } else {
            return developerKeyBootloader;
        }
    }

    public AdvertisingData getAdvertisingData() {
        return advertisingData;
    }

    public void setAdvertisingData(AdvertisingData advertisingData) {
        this.advertisingData = advertisingData;
    }

    public void setConnectMode(ConnectionContract.ConnectMode connectMode) {
        this.connectMode = connectMode;
    }

    public ConnectionContract.ConnectMode getConnectMode() {
        return this.connectMode;
    }

    public void setDeveloperKey(String developerKey) {
        this.developerKey = developerKey;
    }

    public void setDeveloperKeyBootloader(String developerKeyBootloader) {
        this.developerKeyBootloader = developerKeyBootloader;
    }

    /**
     * Instantiates clz by reflection and registers it, returning true only when it was added. A
     * Discoverer needs a constructor taking a DiscovererListener, while hardware and driver
     * modules need a no-argument one. Types are tested in the order Discoverer, HardwareModule,
     * DriverModule, so a class of several types goes to the first. Any reflection or constructor
     * exception, an identifier already present, or an unrelated class gives false; a duplicate is
     * built and then dropped. Discoverers added here are not put in enabledDiscoverers.
     */
    synchronized boolean loadModule(Class<?> clz){
        // Module is a Discoverer
        if(Discoverer.class.isAssignableFrom(clz)){
            try{
                Constructor<?> ctor = clz.getDeclaredConstructor(DiscovererListener.class);
                Discoverer modInstance = (Discoverer)ctor.newInstance(CoreLogic.MAIN_INSTANCE);
                if(availableDiscoverers.get(modInstance.getIdentifier()) == null){
                    availableDiscoverers.put(modInstance.getIdentifier(), modInstance);
                    return true;
                } else return false;
            } catch (Exception e){
                return false;
            }
        }
        // Module is a HardwareModule
        else if(HardwareModule.class.isAssignableFrom(clz)){
            try{
                Constructor<?> ctor = clz.getDeclaredConstructor();
                HardwareModule modInstance = (HardwareModule)ctor.newInstance();
                if(availableHardwareModules.get(modInstance.getIdentifier()) == null){
                    // The listener is attached only when the module is kept; a Discoverer gets its
                    // listener through its constructor instead.
                    modInstance.setListener(CoreLogic.MAIN_INSTANCE);
                    availableHardwareModules.put(modInstance.getIdentifier(), modInstance);
                    return true;
                } else return false;
            } catch (Exception e){
                return false;
            }
        }
        // Module is a DriverModule
        else if(DriverModule.class.isAssignableFrom(clz)){
            try{
                Constructor<?> ctor = clz.getDeclaredConstructor();
                DriverModule modInstance = (DriverModule)ctor.newInstance();
                if(availableDriverModules.get(modInstance.getIdentifier()) == null){
                    modInstance.setListener(CoreLogic.MAIN_INSTANCE);
                    availableDriverModules.put(modInstance.getIdentifier(), modInstance);
                    return true;
                } else return false;
            } catch (Exception e){
                return false;
            }
        }

        else return false;
    }

    synchronized DQUnit getDQUnitFromSerial(String serial){
        return MAIN_INSTANCE.unitsBySerial.get(serial);
    }

    /**
     * The first call for a serial creates and stores a DQUnit. Later calls return that same object
     * until removeDQUnitFromRegister drops it, after which a fresh one is made.
     */
    synchronized DQUnit obtainDQUnitFromSerial(String serial){
        DQUnit unit = getDQUnitFromSerial(serial);
        if(unit == null){
            unit = new DQUnit(serial);
            MAIN_INSTANCE.unitsBySerial.put(serial, unit);
        }
        return unit;
    }

    synchronized void removeDQUnitFromRegister(String serial){
        MAIN_INSTANCE.unitsBySerial.remove(serial);
    }

    /**
     * Returns null for an absent id. containsKey and get run under one lock, so a remove here
     * cannot slip between them.
     */
    synchronized DQObject getDQObjectFromId(String id){
        if(MAIN_INSTANCE.objectsById.containsKey(id)){
            return MAIN_INSTANCE.objectsById.get(id);
        } else {
            return null;
        }
    }

    synchronized DQObject obtainDQObjectFromId(String id){
        DQObject obj = getDQObjectFromId(id);
        if(obj == null){
            obj = new DQObject(id);
            MAIN_INSTANCE.objectsById.put(id, obj);
        }
        return obj;
    }

    synchronized void removeAllObjects(){
        MAIN_INSTANCE.objectsById.clear();
    }


    /**
     * Returns the map's live values view, not a copy, so later adds and removes show through it.
     * The lock covers only fetching the view, not the caller's iteration.
     */
    synchronized Collection<DQObject> getAllDQObjects(){
        return objectsById.values();
    }

    synchronized void removeDQObjectFromRegister(String id){
        MAIN_INSTANCE.objectsById.remove(id);
    }

    /**
     * All cache methods use one preferences file named "<package>-DraleLixSdk", for example
     * "com.example.app-DraleLixSdk". commit() writes synchronously. The method returns false if the
     * write fails or no context is set.
     */
    synchronized boolean deleteCache(){
        try{
            SharedPreferences prefs = getAppCtx().getSharedPreferences(
                    getAppCtx().getPackageName() + "-" + "DraleLixSdk", Context.MODE_PRIVATE);
            return prefs.edit().clear().commit();
        } catch (DQNullContextException nce){
            return false;
        }
    }

    synchronized boolean deleteCache(String key){
        try{
            SharedPreferences prefs = getAppCtx().getSharedPreferences(
                    getAppCtx().getPackageName() + "-" + "DraleLixSdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            return editor.commit();
        } catch (DQNullContextException nce){
            return false;
        }
    }

    synchronized String readStringFromCache(String key){
        try{
            SharedPreferences prefs = getAppCtx().getSharedPreferences(
                    getAppCtx().getPackageName() + "-" + "DraleLixSdk", Context.MODE_PRIVATE);
            // A null result covers both a missing key and an unset context, so the result alone
            // does not tell them apart.
            return prefs.getString(key, null);
        } catch (DQNullContextException nce){
            return null;
        }
    }

    synchronized boolean saveToCache(String key, String value){
        try{
            SharedPreferences prefs = MAIN_INSTANCE.getAppCtx().getSharedPreferences(
                    MAIN_INSTANCE.getAppCtx().getPackageName() + "-" + "DraleLixSdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            return editor.commit();
        } catch (DQNullContextException nce){
            return false;
        }
    }

    /**
     * Class.forName also initializes a class it finds. A ClassNotFoundException means the library
     * is absent and gives false.
     */
    private boolean isClassLoaded(final String className) {
        try {
            return Class.forName(className) != null;
        } catch(final ClassNotFoundException e) {}
        return false;
    }
}
