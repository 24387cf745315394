package com.dralelix.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.dralelix.sdk.core.ConnectionContract.Advertisement;
import com.dralelix.sdk.core.ConnectionContract.CompanyIdentifier;
import com.dralelix.sdk.core.ConnectionContract.ConnectMode;
import com.dralelix.sdk.core.GinoContract.BootloaderProtocolFunction;
import com.dralelix.sdk.core.GinoContract.PropertyDef;
import com.dralelix.sdk.core.GinoContract.StandardProperties;
import com.dralelix.sdk.core.GinoContract.StandardProtocolFunction;
import com.dralelix.sdk.core.dbc.Dbc;
import com.dralelix.sdk.core.dbc.DbcReader;
import com.dralelix.sdk.core.gino.CommandOperationHelper;
import com.dralelix.sdk.utils.CollectionUtils;
import com.dralelix.sdk.utils.DQLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static com.dralelix.sdk.core.GinoContract.StandardProperties.isGpsProperty;
import static com.dralelix.sdk.core.GinoGpsHelper.preSubscribeGpsProperty;
import static com.dralelix.sdk.core.GinoGpsHelper.preUnsubscribeGpsProperty;
import static com.dralelix.sdk.core.GinoSupportUtils.installGinoSupport;

/**
 * Main class of Gino SDK. It is implemented as a singleton.
 * This class has the responsibility to initialize the library and to handle the current interaction with one gino
 * Lifecycle (main flows):
 *
 * *** Application Flow:
 *
 * 1. Initialize => "get first instance of GinoManager" (getSharedInstance)
 * 1a. Given Company identifiers setup  (overload startDiscovery)
 * 1b. Given Advertisement type setup (overload startDiscovery)
 * 2. Start discovery => "DQManager::startDiscovering"
 * 2a. Receive announcement => "DQManagerListener" (callback to discovered gino) => "GinoManager::onNewObjectDiscovered"
 * 2b. List/Update list of discovered Gino.
 *
 * 3. Disconnect from current connected gino
 * 4. Connect to new Gino => "GinoManager::connectToGino" => "DQObject::connect"
 * 5. You are connected => "DQManagerListener" (callback to connected Gino) => "GinoManager::onObjectConnected"
 * 6. Exchange commands/notifications with connected Gino =>
 * 6a. "Handle NOTIFICATIONS from gino" => all received data will appear as callback in DQManagerListener
 * (that are redistributed to GinoManagerListener implementations) , function onDataReceived
 *
 * 6b. "Exchanging data with gino" => invoke command on connected gino => "GINOMANAGER" (eg. GinoManager::requestUnitDescription)
 * 6c. "Write / subscribe / read property of gino"
 * 7. "Disconnect from connected gino" => "GINOMANAGER"
 * (eg. GinoManager::disconnectFrom)
 * 8. onObjectDisconnected (or onObjectConnectionFail if connection fails,
 * ) => DQManagerListener (callback to connected Gino) =>
 * "GinoManager::onObjectDisconnected" (or "GinoManager::onObjectConnectionFail") => "redistribute to all GinoManagerListener listeners "
 * 9. "If onError" => "DQManagerListener (callback to connected Gino) => GinoManager::onErrorOccurred => "redistribute the error to all GinoManagerListener implementations"
 */
public class GinoManager
        implements DQManagerListener, GinoConfigurationDelegate, CommandOperationHelper.Delegate {

    /**
     * Volatile is required because getSharedInstance reads this field outside the lock; without it
     * another thread could see a partly built instance.
     */
    static volatile GinoManager sharedInstance;
    /**
     * Plain list iterated on every data callback; subscribeCommandHelper keeps each helper in it
     * at most once.
     */
    private final List<CommandOperationHelper> commandHelpers = new ArrayList<>();
    /**
     * Suppresses repeat discovery callbacks for the same gino. GinoFactory returns one instance
     * per serial, so membership works on that instance. Cleared on every startDiscovery.
     */
    private final Set<Gino> discoveryCache = Collections.synchronizedSet(new HashSet<Gino>());
    private Set<ConnectionContract.CompanyIdentifier> scanIncludedCompanies = new HashSet<>();
    /**
     * Replaced by a fresh copy on each startDiscovery; an empty set means no company ids were
     * given.
     */
    private Set<Integer> scanIncludedCompaniesId = new HashSet<>();
    private Advertisement advertisementRequested;
    /**
     * Set in onObjectConnected and cleared only in onObjectDisconnected. A failed connection
     * leaves it as it was.
     */
    private Gino connectedGino;
    private Handler uiHandler;
    private GinoFactory ginoFactory = new GinoFactory();
    private CommandOperationHelper commandHelper;

    /**
     * Listeners are held weakly. A listener referenced only here can be garbage collected and
     * silently stop receiving events, so callers must keep their own reference.
     */
    final Collection<GinoManagerListener> ginoManagerListeners = Collections.synchronizedSet(
            Collections.newSetFromMap(
                    new WeakHashMap<GinoManagerListener, Boolean>()));

    /**
     * Shares the same collection, so later add and remove calls are seen by the wrapper without
     * re-registering.
     */
    private final GinoWrappingListener ginoWrappingListener = new GinoWrappingListener(ginoManagerListeners);
    /**
     * A single thread keeps progress callbacks in the order they were reported and off the
     * caller's thread.
     */
    private Executor progressExecutor = Executors.newSingleThreadExecutor();
    private GinoFWUpdateListener fwUpdateListener;

    private GinoStandardCommandsComponent commandComponent;

    /**
     * The first listener is registered before init runs, so it receives the onGinoManagerInit
     * result.
     */
    protected GinoManager(GinoManagerListener listener) {
        if (!ginoManagerListeners.contains(listener)) {
            ginoManagerListeners.add(listener);
        }
    }

    /**
     * Gets the shared instance without a service developer key.
     *
     * @param context         A context object
     * @param listener        A Listener of GinoManager events.
     * @param developerKey:   A String with the developer's key
     * @return A GinoManager instance
     */
    public static GinoManager getSharedInstance(Context context, GinoManagerListener listener, String developerKey) {
        // Empty service key and serial 0, so the serial filter is left unchanged.
        return getSharedInstance(context, listener, null, developerKey, "", 0);
    }

    /**
     * Gets the shared instance without a service developer key.
     *
     * @param context         A context object
     * @param listener        A Listener of GinoManager events.
     * @param customGinoConf  Custom Gino configuration
     * @param developerKey:   A String with the developer's key
     * @return A GinoManager instance
     */
    public static GinoManager getSharedInstance(Context context, GinoManagerListener listener, GinoPlugin customGinoConf, String developerKey) {
        return getSharedInstance(context, listener, customGinoConf, developerKey, "", 0);
    }

    /**
     * Gets the shared instance. One of the two main functions of GinoManager. It provides the developer key and store them in
     * DQManager ( the driver of connectivity). Returns the caller an instance of GinoManager.
     *
     * @param context              A context object
     * @param listener             A Listener of GinoManager events.
     * @param developerKey         A String with the developer key
     * @param serviceDeveloperKey: A String with the developer key for service instructions
     * @return A GinoManager instance
     */
    public static GinoManager getSharedInstance(Context context, GinoManagerListener listener, String developerKey, String serviceDeveloperKey) {
        return getSharedInstance(context, listener, null, developerKey, serviceDeveloperKey, 0);
    }


    /**
     * Gets the shared instance. One of the two main functions of GinoManager. It provides  optional GinoConf configuration to add
     * custom standard properties. It also provides the developer key and store them in
     * DQManager ( the driver of connectivity). Returns the caller an instance of GinoManager.
     *
     * @param context              A context object
     * @param listener             A Listener of GinoManager events.
     * @param customGinoConf       Customer GinoConf object
     * @param developerKey:        A String with the developer's key. Must be strictly confidential. Is giving access to the Gino features.
     * @param serviceDeveloperKey: A String with the developer's key. Must be strictly confidential. It is only used when updating Gino firmware.
     * @param targetSerialNumber   Serial number used to filter discovered gino; 0 leaves the filter unchanged
     * @return A GinoManager instance
     */

    public static GinoManager getSharedInstance(Context context, GinoManagerListener listener, GinoPlugin customGinoConf,
                                                String developerKey, String serviceDeveloperKey, int targetSerialNumber) {
        // Double-checked locking: only the first caller runs init, and the instance is published
        // once initialized. Later callers' context, configuration, keys and serial are ignored;
        // only their listener is added.
        if (sharedInstance == null) {
            synchronized (GinoManager.class) {
                if (sharedInstance == null) {
                    // The listener must be in the set before init, because init reports its result
                    // through the wrapping listener.
                    GinoManager manager = new GinoManager(listener);
                    manager.init(context, customGinoConf, developerKey, serviceDeveloperKey, targetSerialNumber);
                    sharedInstance = manager;
                }
            }
        } else if (!sharedInstance.ginoManagerListeners.contains(listener)) {
            sharedInstance.ginoManagerListeners.add(listener);
        }
        return sharedInstance;
    }

    /**
     * Returns the listener that forwards events to all registered listeners.
     *
     * @return A GinoManagerListener object
     */

    public GinoManagerListener getGinoManagerListener() {
        return ginoWrappingListener;
    }

    /**
     * Returns the connected gino.
     *
     * @return The connected gino
     */

    public Gino getConnectedGino() {
        return connectedGino;
    }

    /**
     * Return set of scan Included Companies
     *
     * @return the company identifiers included in the scan
     */

    @Override
    public Set<Integer> getScanIncludedCompanies() {
        return scanIncludedCompaniesId;
    }

    /**
     * Returns the advertisement requested
     *
     * @return The advertisement requested
     */

    @Override
    public Advertisement getAdvertisement() {
        return advertisementRequested;
    }

    /**
     * Set set of scan Included Companies.
     * Deprecated. Use new function setScanIncludedCompaniesId
     *
     * @param scanIncludedCompanies The new company set
     */
    @Deprecated
    private void setScanIncludedCompanies(Set<CompanyIdentifier> scanIncludedCompanies) {
        // Copies the set so later changes to the caller's set do not affect the scan filter.
        this.scanIncludedCompanies = new HashSet<>(scanIncludedCompanies);
    }

    /**
     * Set set of scan Included Companies
     *
     * @param scanIncludedCompanies The new company set
     */

    private void setScanIncludedCompaniesId(Set<Integer> scanIncludedCompanies) {
        // Copies the set so later changes to the caller's set do not affect the scan filter.
        this.scanIncludedCompaniesId = new HashSet<>(scanIncludedCompanies);
    }

    /**
     * Set Advertisement Requested
     *
     * @param advertisement Advertisement Requested
     */
    private void setAdvertisementRequested(Advertisement advertisement) {
        this.advertisementRequested = advertisement;
    }

    protected void init(Context context, GinoPlugin customGinoConf, String developerKey, int targetSerialNumber) {
        // Empty service key, so no bootloader key is available for firmware updates.
        init(context, customGinoConf, developerKey, "", targetSerialNumber);
    }

    /**
     * Initialization of DQManager as well as of GinoManager. Provides DQManager with the developer keys and loads the
     * DBC files named by the string resources can0_dbc_filename and can1_dbc_filename.
     *
     * @param context              A context object
     * @param customGinoConf       Customer GinoConf object
     * @param developerKey:        A String with the developer's key. Must be strictly confidential. Is giving access to the Gino features.
     * @param serviceDeveloperKey: A String with the developer's key. Must be strictly confidential. It is only used when updating Gino firmware.
     * @param targetSerialNumber   It is used only for testing purpose. You can accept/ route filter incoming gino by their adv serial.
     */
    protected void init(Context context, GinoPlugin customGinoConf, String developerKey, String serviceDeveloperKey, int targetSerialNumber) {
        // Bound to the main looper whatever thread calls init.
        uiHandler = new Handler(Looper.getMainLooper());
        // DEV_targetSerialNumber is static, so a non-zero value here stays in effect for every
        // later discovery.
        if (targetSerialNumber != 0) {
            GinoDiscoverer.DEV_targetSerialNumber = targetSerialNumber;
        }
        // With a null context all platform setup is skipped and onGinoManagerInit is never called,
        // but the command helper below is still built.
        if (context != null) {
            try {
                Context appContext = context.getApplicationContext();
                SharedObjects.MAIN_INSTANCE.setAppCtx(appContext);
                DQLog.setLogLevel(Log.VERBOSE);
                DQLog.enableCategory(3);
                // Registered before the keys and discoverers are configured, so DQManager
                // callbacks reach this instance.
                getDQManager().setListener(this);
                getDQManager().setDeveloperKey(developerKey);
                getDQManager().setDeveloperKeyBootloader(serviceDeveloperKey);
                installGinoSupport(this);
                if (customGinoConf != null) {
                    GinoConfigurationManager.SHARED.setCustomConfigurationDelegate(customGinoConf);
                }
                // Only GinoDiscoverer, under key 0, stays enabled.
                SparseArray<Class<? extends DQDiscoverer>> disc = new SparseArray<>();
                disc.put(0, GinoDiscoverer.class);
                getDQManager().enableOnlyDiscoverers(disc);
                // These are static flags, so only Bluetooth LE is used process-wide.
                DQConnectivityType.Bluetooth_LE.isEnabled = true;
                DQConnectivityType.Bluetooth_2_1.isEnabled = false;
                DQConnectivityType.Mqtt.isEnabled = false;
                // A missing string resource makes importDbc return false with no error. A named
                // asset that cannot be opened throws, and init then fails with code 1.
                importDbc(appContext, Gino.CAN0_DBC_FILENAME_KEY, 0);
                importDbc(appContext, Gino.CAN1_DBC_FILENAME_KEY, 1);
                // Success is reported before the service starts. If startService throws, listeners
                // receive 0 and then 1.
                getGinoManagerListener().onGinoManagerInit(0);
                Intent intent = new Intent(context, GinoLEService.class);
                context.startService(intent);

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("GINOMANAGER", "Init failed");
                getGinoManagerListener().onGinoManagerInit(1);
                // Returns before commandHelper and commandComponent are built, so both stay null
                // after a failed init.
                return;
            }
        }
        // Reached on success and also when context is null.
        final StandardProtocolFunction[] standardProtocolFunctions = StandardProtocolFunction.values();
        final BootloaderProtocolFunction[] bootloaderProtocolFunctions = BootloaderProtocolFunction.values();
        commandHelper = new CommandOperationHelper(StandardProperties.GinoToSDK, StandardProperties.SDKToGino,
                standardProtocolFunctions, bootloaderProtocolFunctions, this);
        commandComponent = new GinoStandardCommandsComponent(this, commandHelper);


    }


    private boolean importDbc(Context context, String resourceName, int canIndex) throws IOException {
        // Returns null when no string resource of this name exists in the app package.
        String dbcFileName = getString(context, resourceName);
        if (dbcFileName == null) {
            return false;
        }
        // IOException propagates to init, which turns it into an init failure.
        InputStream inputStream = context.getResources().getAssets().open(dbcFileName);
        return importDbc(inputStream, canIndex);
    }

    private String getString(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when the resource is not found.
        if (id == 0) {
            return null;
        }
        return resources.getString(id);
    }

    /**
     * Add a GinoManagerListener object to the set of listeners
     *
     * @param listener A Listener of GinoManager object (events)
     */
    public void addGinoManagerListener(GinoManagerListener listener) {
        ginoManagerListeners.add(listener);
    }

    /**
     * Removes a GinoManagerListener object to the set of listeners
     *
     * @param listener A Listener of GinoManager object (events)
     */
    public void removeGinoManagerListener(GinoManagerListener listener) {
        ginoManagerListeners.remove(listener);
    }


    /**
     * Called on every connection. The helper is added once, but its input property is subscribed
     * again each time.
     */
    protected void subscribeCommandHelper(CommandOperationHelper helper) {
        if (!commandHelpers.contains(helper)) {
            commandHelpers.add(helper);
        }
        // The result is ignored; this does nothing unless a connected gino is valid.
        subscribeToProperty(helper.getInput());
    }


    /**
     * Start the discovery with an advertisement of the given value and include Company Identifiers.
     * For these IDs we accept any packet that matches one of them at advertisement/scan response.
     *
     * @param advertisement     the Advertisement to look for
     * @param companyIdentifier array of Company Identifiers to be included in discovery
     */
    public void startDiscovery(Advertisement advertisement, int... companyIdentifier) {
        // Duplicate ids collapse, and an empty varargs array yields an empty filter.
        Set<Integer> companySet = new HashSet<>();
        for (int i : companyIdentifier) {
            companySet.add(i);
        }
        this.setScanIncludedCompaniesId(companySet);
        this.setAdvertisementRequested(advertisement);
        // Cleared before scanning, so ginos seen in a previous scan are reported again.
        discoveryCache.clear();
        getDQManager().startDiscovering();
    }

    /**
     * Start the discovery with Advertisement.APPLICATION and include Company Identifiers under consideration
     *
     * @param companyIdentifiers the ids that must be taken into account when filtering discovery advertisement packets.
     */
    public void startDiscovery(int... companyIdentifiers) {
        startDiscovery(Advertisement.APPLICATION, companyIdentifiers);
    }

    /**
     * Start the discovery with an advertisement of the given value.
     *
     * @param advertisement the Advertisement to look for
     */
    public void startDiscovery(Advertisement advertisement) {
        // Empty array, so no company ids are included.
        startDiscovery(advertisement, new int[0]);
    }

    /**
     * Start the discovery with an advertisement of advertisement.APPLICATION
     */
    public void startDiscovery() {
        startDiscovery(Advertisement.APPLICATION);
    }

    private DQManager getDQManager() {
        return DQManager.MAIN_INSTANCE;
    }

    /**
     * Stop the discovery
     */
    public void stopDiscovery() {
        getDQManager().stopDiscovering();
    }

    /**
     * Callback of DQManagerListener. Notify that new Gino is discovered
     *
     * @param object a DQObject representing the new Gino is discovered
     */
    @Override
    public void onNewObjectDiscovered(DQObject object) {
        // The factory looks up by the object's id, so a device seen again maps to the same Gino
        // instance.
        Gino gino = ginoFactory.getOrCreateGino(object);
        if (discoveryCache.contains(gino)) {
            Log.d("GINOMANAGER", "onNewObjectDiscovered: gino already discovered: " + gino);
            return;
        }
        discoveryCache.add(gino);
        getGinoManagerListener().onGinoDiscovered(gino);
    }


    /**
     * Callback of DQManagerListener. Notifies the successful connection to the gino
     *
     * @param object the connected DQObject
     */
    @Override
    public void onObjectConnected(DQObject object) {
        Log.d("GINOMANAGER", "DQObject CONNECTED: " + object);

        // The factory is only filled on discovery. For an object never discovered this yields
        // null, and isGinoConnectionValid stays false.
        connectedGino = ginoFactory.getGinoBySerial(object);
        getGinoManagerListener().onConnectionEstablishedForGino(connectedGino);
        // Must follow the assignment above: subscribeToProperty checks isGinoConnectionValid,
        // which needs connectedGino.
        subscribeCommandHelper(commandHelper);
    }

    /**
     * Callback of DQManagerListener. A Gino reads its properties from its DQObject, so there is
     * nothing to refresh, and GinoManagerListener has no callback for it.
     */
    @Override
    public void onObjectPropertiesUpdated(DQObject object) {
        Log.d("GINOMANAGER", "DQObject PROPERTIES UPDATED: " + object);
    }


    /**
     * Callback of DQManagerListener. Notifies an error on the connection to the gino
     *
     * @param object the DQObject which attempted the connection
     * @param error  the error of connection
     */
    @Override
    public void onObjectConnectionFail(DQObject object, DQError error) {
        Log.d("GINOMANAGER", "DQObject CONNECTION ERROR: object:" + object + " error: " + error);

        // connectedGino is not changed on a failed connection.
        getGinoManagerListener().onConnectionFailedForGino(ginoFactory.getGinoBySerial(object), error);
        cleanoutGinoBleSupport();
    }

    private void cleanoutGinoBleSupport() {
        Context context = provideApplicationContext();
        Intent intent = new Intent(context, GinoLEService.class);
        intent.setAction(GinoLEService.ACTION_CLEANOUT);
        context.startService(intent);
    }

    /**
     * Callback of DQManagerListener. Notifies the successful disconnection from a gino
     *
     * @param object the disconnected DQObject
     */
    @Override
    public void onObjectDisconnected(DQObject object) {
        // Cleared before notifying, so listeners calling getConnectedGino inside the callback get
        // null.
        connectedGino = null;
        getGinoManagerListener().onDisconnectionFromGino(ginoFactory.getGinoBySerial(object));
    }

    /**
     * Callback of DQManagerListener. Notifies an error occurred during SDK usage
     *
     * @param error the error occurred
     */
    @Override
    public void onErrorOccurred(DQError error) {
        getGinoManagerListener().onErrorOccurred(error);
        Log.d("GINOMANAGER", "Error: " + error);
    }

    /**
     * Callback of DQManagerListener. Notifications of updated properties
     *
     * @param object     the DQObject about which the updated properties are
     * @param properties map of DQProperty/DQData pairs reporting updates
     */
    @Override
    public void onDataReceived(DQObject object, Map<DQProperty, List<DQData>> properties) {
        // Properties are keyed by name. Unlike the other overloads, this one has no connection
        // check. Listeners are notified before the command helpers.
        Map<String, List<DQData>> map = CollectionUtils.transform(properties, item -> item.getName(), item -> item);
        getGinoManagerListener().onGinoReceivedUpdates(ginoFactory.getGinoBySerial(object), map);
        Log.d("GINOMANAGER", "Received updates: " + properties);
        for (CommandOperationHelper coh : commandHelpers) {
            coh.handle(map);
        }

    }

    /**
     * Callback of DQManagerListener. Notifications of updated properties
     *
     * @param object     the DQObject about which the updated properties are
     * @param properties list of DQProperty/DQData pairs reporting updates.
     */
    @Override
    public void onDataReceived(DQObject object, List<Pair<DQProperty, DQData>> properties) {
        // Updates are dropped unless the connected gino is valid.
        if (!isGinoConnectionValid()) {
            return;
        }

        List<Pair<String, DQData>> list = CollectionUtils.transform(properties, item -> item.getName(), item -> item);
        getGinoManagerListener().onGinoReceivedUpdates(ginoFactory.getGinoBySerial(object), list);
    }

    /**
     * Callback of DQManagerListener. Notifications of received data size
     *
     * @param object        the DQObject about which the updated properties are
     * @param numberOfBytes size of the received data.
     * @param theDate       the date of the reception
     */
    @Override
    public void onDataReceived(DQObject object, int numberOfBytes, Date theDate) {

        if (!isGinoConnectionValid()) {
            return;
        }

        Gino gino = ginoFactory.getGinoBySerial(object);

        getGinoManagerListener().onGinoReceivedDataOfSize(gino, numberOfBytes, theDate);
    }

    /**
     * Callback of DQManagerListener. Notifications of updated properties
     *
     * @param object the DQObject about which the updated properties are
     * @param value  the updated raw (byte[] data)
     */
    @Override
    public void onDataReceived(DQObject object, byte[] value) {

        if (!isGinoConnectionValid()) {
            return;
        }

        // Listeners see the raw bytes before the command helpers parse them.
        Gino gino = ginoFactory.getGinoBySerial(object);
        getGinoManagerListener().onGinoReceivedUpdates(gino, value);
        for (CommandOperationHelper coh : commandHelpers) {
            coh.handle(value);
        }
    }

    /**
     * Callback of DQManagerListener. Notifications that write property request was ACKed
     *
     * @param object     the DQObject about which the ACKed properties are
     * @param properties map of DQProperty/DQData pairs reporting subscriptions
     */
    @Override
    public void onWriteRequestACKed(DQObject object, Map<? extends DQProperty, ? extends DQData> properties) {
        Log.d("GINOMANAGER", "onWriteRequestACKed: " + properties);
    }

    /**
     * Callback of DQManagerListener. Notifications of received command
     */
    @Override
    public void onCommandRequestACKed(DQObject object, DQRequestType requestType, Collection<? extends DQProperty> properties) {

    }

    /**
     * Callback of DQManagerListener. Notifies the error of a failed received command
     */
    @Override
    public void onCommandRequestACKError(DQObject object, DQRequestType requestType, Collection<? extends DQProperty> properties, DQError error) {

    }

    /**
     * Callback of DQManagerListener. Notifications that write property request failed
     *
     * @param object     the DQObject about which the ACKed properties are
     * @param properties map of DQProperty/DQData pairs reporting updates
     * @param error      the error occurred during the write request
     */
    @Override
    public void onWriteRequestACKError(DQObject object, Map<? extends DQProperty, ? extends DQData> properties, DQError error) {

    }

    /**
     * Provides the application context, or null if it is not set.
     *
     */
    @Override
    public Context provideApplicationContext() {
        // Returns null after printing the stack trace when no application context is set.
        try {
            return SharedObjects.MAIN_INSTANCE.getAppCtx();
        } catch (DQNullContextException e) {
            onManagerError(e);
        }
        return null;
    }

    private void onManagerError(DQNullContextException e) {
        e.printStackTrace();
    }


    /**
     * Callback of DQManagerListener. Notification of error occurred during discovery
     *
     * @param error the discovery error
     */
    @Override
    public void onDiscoveryError(DQError error) {
        getGinoManagerListener().onErrorOccurred(error);
        Log.d("GINOMANAGER", "DiscoveryError: " + error);
    }

    /**
     * Callback of DQManagerListener. Notification of firmware writing procedure completion
     */
    @Override
    public void onFirmwareWritten() {
        getGinoManagerListener().onGinoFirmwareWritten();
    }

    @Override
    public void onWriteCompletedWithError(Error error) {
        getGinoManagerListener().onWriteCompletedWithError(error);
    }

    @Override
    public void onWriteProgress(int bytesWritten, int totalBytes) {
        // Any exception from a listener is swallowed, so the worker thread keeps delivering later
        // progress events.
        progressExecutor.execute(() -> {
            try {
                getGinoManagerListener().onGinoWriteProgress(bytesWritten, totalBytes);
            } catch (Exception e) {
                // listener failures are ignored
            }
        });
    }


    /**
     * Given a Gino instance, it will trying to connect to it in application mode.
     * Callback will be received on GinoManagerListener.onConnectionEstablishedForGino.
     *
     * @param gino the gino to connect to
     * @return false if gino's internal DQObject is not available, otherwise the result of the connect request
     */
    @Deprecated
    public boolean connectToGino(Gino gino) {
        // Here the mode is set only after the DQObject check. The non-deprecated overload sets it
        // before.
        DQObject dqObject = gino.getDqObject();
        if (dqObject == null) {
            return false;
        }
        // The mode is stored on the shared SharedObjects instance, not on the gino.
        SharedObjects.MAIN_INSTANCE.setConnectMode(ConnectMode.APPLICATION);
        return dqObject.connect();
    }

    /**
     * Given a Gino instance, it will trying to connect to it.
     * Callback will be received on GinoManagerListener.onConnectionEstablishedForGino.
     *
     * @param gino  The Gino object
     * @param inputMode Connect mode to use for the connection
     * @return false if gino's internal DQObject is not available, otherwise the result of the connect request
     */

    public boolean connectToGino(Gino gino, ConnectMode inputMode) {
        // Set before the null check, so the mode changes even when this returns false.
        SharedObjects.MAIN_INSTANCE.setConnectMode(inputMode);
        DQObject dqObject = gino.getDqObject();
        if (dqObject == null) {
            return false;
        }
        return dqObject.connect();
    }


    /**
     * Given a gino instance, it will trying to disconnect from it.
     * Callback will be received on GinoManagerListener.onDisconnectionFromGino.
     *
     * @param gino the gino instance to disconnect from
     * @return false if gino's internal DQObject is not available, otherwise the result of the disconnect request
     */
    public boolean disconnectFrom(Gino gino) {
        DQObject dqObject = gino.getDqObject();
        if (dqObject == null) {
            return false;
        }
        return dqObject.disconnect();
    }

    private boolean isGinoConnectionValid() {
        // Valid only when there is a current gino, it has a DQObject, and that object reports
        // connected.
        return connectedGino != null && connectedGino.getDqObject() != null && connectedGino.getDqObject().isConnected();
    }

    /**
     * Reads the default property (readWriteProperty) of connected gino
     *
     * @return true if there is a connected gino
     */
    @Deprecated
    public boolean readProperty() {
        return readProperty("readWriteProperty");
    }

    /**
     * Reads the property with the given name of the connected gino
     *
     * @param propertyName the property to read
     * @return true if there is a connected gino
     */
    public boolean readProperty(String propertyName) {
        boolean result = false;
        if (isGinoConnectionValid()) {
            result = connectedGino.getDqObject().read(propertyName, false);
        }
        return result;
    }


    /**
     * Subscribes the connected gino to the default property (subscribeProperty)
     *
     * @return true if there is a connected gino
     */
    @Deprecated
    public boolean subscribeToProperty() {
        return subscribeToProperty("subscribeProperty");
    }

    /**
     * Subscribes the connected gino to the property with given name
     *
     * @param propertyName the property to subscribe
     * @return true if there is a connected gino
     */
    boolean subscribeToProperty(String propertyName) {
        boolean result = false;
        if (isGinoConnectionValid()) {


            result = connectedGino.getDqObject().subscribe(propertyName, false);
        }
        return result;
    }

    /**
     * Subscribes the connected gino to the property with given definition
     *
     * @param propertyDef the property getName to subscribe
     * @return true if there is a connected gino
     */
    protected boolean subscribeToProperty(PropertyDef propertyDef) {
        return subscribeToProperty(propertyDef.getName());
    }


    /**
     * Prepares the GPS parameters and subscribes the connected gino to the property with given name
     *
     * @param propertyName the property to subscribe
     * @param minTime      the minimum time parameter for GPS updates
     * @param minDistance  the minimum distance parameter for GPS updates
     * @param minAccuracy  the accuracy parameter for GPS updates
     * @return true if there is a connected gino
     */
    @Deprecated
    public boolean subscribeToProperty(String propertyName, int minTime, int minDistance, int minAccuracy) {
        // The GPS parameters are prepared before the connection check, so this runs even when the
        // subscribe then returns false.
        preSubscribeGpsProperty(this, propertyName, minTime, minDistance, minAccuracy);
        return subscribeToProperty(propertyName);
    }

    /**
     * Subscribes the connected gino to the properties with the given names
     *
     * @param propertyNameCollection the properties to subscribe
     * @param minTime                the minimum time parameter for GPS updates
     * @param minDistance            the minimum distance parameter for GPS updates
     * @param minAccuracy            the accuracy parameter for GPS updates
     * @return false if there is no connected gino, otherwise the result of the subscribe request
     */
    public boolean subscribeToProperties(Collection<String> propertyNameCollection, int minTime, int minDistance, int minAccuracy) {
        if (isGinoConnectionValid()) {
            // GPS parameters go straight to the DQObject; no preSubscribeGpsProperty step here.
            return connectedGino.getDqObject().subscribeToProperties(propertyNameCollection, minTime, minDistance, minAccuracy);
        }
        return false;
    }


    /**
     * Desubscribes the connected gino to the default property (subscribeProperty)
     *
     * @return true if there is a connected gino
     */
    @Deprecated
    public boolean unsubscribeToProperty() {
        return unsubscribeFromProperty("subscribeProperty");
    }

    /**
     * Desubscribes the connected gino to the property with the given name
     *
     * @param propertyName the property name of the property to desubscribe
     * @return true if there is a connected gino
     */
    public boolean unsubscribeFromProperty(String propertyName) {
        if (!isGinoConnectionValid()) {
            return false;
        }

        // GPS teardown runs only with a valid connection, and before the unsubscribe request is
        // sent.
        if (isGpsProperty(propertyName)) {
            preUnsubscribeGpsProperty(this, propertyName);
        }

        return connectedGino.getDqObject().unsubscribe(propertyName, false);
    }

    /**
     * Returns false when no valid gino is connected.
     */
    public boolean unsubscribeFromProperties(List<String> propertyNameCollection) {
        if (isGinoConnectionValid()) {
            return connectedGino.getDqObject().unsubscribeFromProperties(propertyNameCollection, false);
        }
        return false;
    }

    /**
     * Writes the pass data in the given property name of the connected gino
     *
     * @param propertyName the property to write to
     * @param data         the data to write
     * @return true if there is a connected gino
     */
    public boolean writeProperty(String propertyName, byte[] data) {
        boolean result = false;

        if (isGinoConnectionValid()) {
            DQData dqData = new DQData(data);
            result = connectedGino.getDqObject().write(dqData, propertyName, false);
        }
        return result;
    }

    /**
     * Writes the pass data in the given property name of the connected gino
     *
     * @param propertyDef the property def object which bring function semantic
     * @param data        the data to write
     * @return true if there is a connected gino
     */
    @Override
    public boolean writeProperty(PropertyDef propertyDef, byte[] data) {
        return writeProperty(propertyDef.getName(), data);
    }


    /**
     * Writes the firmware data to the SDKToGino property of the connected gino
     *
     * @param firmwareData byte array holding Firmware data
     * @return the result of the firmware write request
     */
    public boolean writeFirmware(byte[] firmwareData) {
        // Requires a connected gino, like the other write methods; returns false without one.
        return isGinoConnectionValid() && connectedGino.getDqObject()
                .writeFirmware(StandardProperties.SDKToGino.name
                        , firmwareData);
    }


    /**
     * Writes the pass data in the required property name of the connected gino
     *
     * @param propertyName the property to write to
     * @param data         the data to write
     * @param mode         the DQWriteMode with which to write
     * @param timeout      the timeout for the write process to complete
     * @return true if there is a connected gino
     */
    public boolean writeProperty(String propertyName, byte[] data, DQWriteMode mode, int timeout) {
        boolean result = false;

        if (isGinoConnectionValid()) {
            DQData dqData = new DQData(data);
            // The mode is passed as its numeric value.
            result = connectedGino.getDqObject().write(dqData, propertyName, mode.value, timeout);
        }

        return result;
    }


    /**
     * Writes the pass data in the required property name of the connected gino
     *
     * @param propertyDef the property to write to
     * @param data        the data to write
     * @param mode        the DQWriteMode with which to write
     * @param timeout     the timeout for the write process to complete
     * @return true if there is a connected gino
     */
    public boolean writeProperty(PropertyDef propertyDef, byte[] data, DQWriteMode mode, int timeout) {
        return writeProperty(propertyDef.getName(), data, mode, timeout);
    }


    /**
     * Invokes the getBootloaderVersion commmand
     * Callback will be received at notification of
     * GinoManagerListener.onGinoReceivedBootloaderVersion,  if there is a connected gino
     *
     * @return true if command has been sent, false otherwise
     */
    public boolean requestBootloaderVersion() {
        // The callback reads connectedGino when the reply arrives, not when the request is sent.
        return commandComponent.getBootloaderVersion(bootloaderVersion -> {
            getGinoManagerListener().onGinoReceivedBootloaderVersion(connectedGino, bootloaderVersion);
        });
    }

    /**
     * Invokes the getUnitInfo commmand
     * Callback will be received at notification of
     * GinoManagerListener.onGinoReceivedUnitInfo,  if there is a connected gino
     *
     * @return true if command has been sent, false otherwise
     */
    public boolean requestUnitDescription() {
        // The callback reads connectedGino when the reply arrives.
        return commandComponent.getUnitInfo(s -> getGinoManagerListener().onGinoReceivedUnitInfo(connectedGino, s));

    }

    /**
     * Invokes the getBootloaderState commmand
     * Callback will be received at notification of
     * GinoManagerListener.onGinoReceivedBootloaderState,  if there is a connected gino
     *
     * @return true if command has been sent, false otherwise
     */
    public boolean requestBootloaderState() {

        // The callback reads connectedGino when the reply arrives.
        return commandComponent.getBootloaderState(bootloaderState -> {
            getGinoManagerListener().onGinoReceivedBootloaderState(connectedGino, bootloaderState);
        });

    }


    /**
     * Sends a reset write request to the given gino
     * Make sure the ginoinstance is CONNECTED before invoking this method
     *
     * @param gino the Gino to reset
     * @return true if command has been sent, false otherwise
     */
    public boolean resetGino(Gino gino) {
        // Identity check: only the instance currently held as connected can be reset.
        if (gino == null || gino != connectedGino) {
            return false;
        }
        return commandComponent.resetGino(success -> {
            getGinoManagerListener().onGinoReset(connectedGino,success);
        });
    }

    /**
     * Sends a getApplicationLibraryVersion request to gino
     * Callback will be received at notification of
     * GinoManagerListener.onGinoReceivedApplicationVersion,  if there is a connected gino
     *
     * @return true if command has been sent, false otherwise
     */
    public boolean requestApplicationLibraryVersion() {
        // The callback reads connectedGino when the reply arrives.
        return commandComponent.getApplicationLibraryVersion((appVersion, libVersion) -> {
            getGinoManagerListener().onGinoReceivedApplicationVersion(connectedGino, appVersion, libVersion);
        });
    }


    /**
     * Starts the firmware update procedure
     *
     * @param imageData usually it is  byte array holding Firmware data
     * @param gino      the Gino to update
     */
    public void firmwareUpdate(byte[] imageData, Gino gino) {
        // This field keeps the listener strongly reachable; the listener set alone holds it
        // weakly. Each call replaces it, and the earlier listener stays registered until
        // collected.
        fwUpdateListener = new GinoFWUpdateListener(gino, imageData, this);
        addGinoManagerListener(fwUpdateListener);
        // The reset result is ignored. If the gino is not the connected one, no reset is sent, yet
        // the update listener stays registered.
        resetGino(gino);
    }


    boolean importDbc(InputStream inputStream, int index) {
        // A null result is still stored for this index, and the method then returns false.
        Dbc dbc = DbcReader.importFrom(inputStream);
        GinoConfigurationManager.SHARED.setDbc(dbc, index);
        return dbc != null;
    }

    /**
     * Class helps you to have the unique gino instance
     */
    private static class GinoFactory {

        /**
         * Used only as a monitor by synchronized blocks; lock() is never called on it.
         */
        final Lock lock = new ReentrantLock();
        /**
         * Entries are stored under Gino.getSerial() but looked up by DQObject.getObjectId(); the
         * two must match, or every discovery creates a new Gino.
         */
        private ConcurrentHashMap<String, Gino> ginoBySerialNumber = new ConcurrentHashMap<String, Gino>();

        private Gino createGino(DQObject dqObject) {
            synchronized (lock) {
                Gino newGino = new Gino(dqObject);
                // put replaces any existing entry for the same serial.
                ginoBySerialNumber.put(newGino.getSerial(), newGino);
                return newGino;
            }
        }

        private Gino getGinoBySerial(DQObject dqObject) {
            String serial = dqObject.getObjectId();
            return ginoBySerialNumber.get(serial);
        }

        /**
         * Returns the existing instance when the id is known. Only creation runs under the lock.
         */
        Gino getOrCreateGino(DQObject dqObject) {
                Gino alreadyDiscoveredGino = getGinoBySerial(dqObject);
                if (alreadyDiscoveredGino == null) {
                    alreadyDiscoveredGino = createGino(dqObject);
                }
                return alreadyDiscoveredGino;
        }
    }
}
