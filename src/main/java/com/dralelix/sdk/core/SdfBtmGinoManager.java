package com.dralelix.sdk.core;

import android.content.Context;

import com.dralelix.sdk.core.gino.CommandOperationHelper;
import com.dralelix.sdk.utils.DelegateUtils;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Gino manager for the SDF BT M model. It adds an SDF-only discovery and the command set of
 * SdfBtmCommandComponent.
 */
public class SdfBtmGinoManager extends GinoManager {
    static {
        // Runs once when the class loads, before any instance exists. It writes the field through
        // reflection with forced access, so it depends on that exact field name in
        // GinoConfigurationManager. If it fails, the stack trace is printed and class loading goes
        // on.
        try {
            // set avoidDuplicatePropertyNames to true
            FieldUtils.writeField(GinoConfigurationManager.SHARED, "avoidDuplicatePropertyNames", true, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The identifiers for the basic properties supported by Gino SDF BT M.
     */
    public enum SdfAppProperties implements GinoContract.PropertyDef {
        /**
         * The identifiers 32 to 37 must match the properties declared in SdfBtmPlugin. The first
         * two are the channels the command helper is built on.
         */
        SmartphoneToGino(32, "SmartphoneToGino"),
        GinoToSmartphone(33, "GinoToSmartphone"),
        TickTime(34, "TickTime"),
        DM1(35, "DM1"),
        KeyStatus(36, "KeyStatus"),
        TractorVIN(37, "TractorVIN");

        final int identifier;
        final String name;

        SdfAppProperties(int identifier, String name) {
            this.identifier = identifier;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getIdentifier() {
            return identifier;
        }
    }

    /* ==================================================================
     * Companion Objects
     * ====================================================================
     */

    /**
     * The shared instance of the object (singleton)
     */
    static volatile SdfBtmGinoManager sharedInstance;

    /* ==================================================================
     * Static Methods
     * ====================================================================
     */

    /**
     * Get the shared instance of GinoManager (recommended usage). The listener is mandatory.
     *
     * @param listener   The listener to notify user about GinoManager events
     * @param appContext recommended using application context not activity context (avoid possible
     *                   memory leaks, as "manager" must live across activity lifecycle and this holds
     *                   a reference to application context)
     * @return an instance of GinoManager
     */
    public static GinoManager getSharedInstance(GinoManagerListener listener, Context appContext, String accessKey) {
        // Passes no plugin and discovery strategy 0. The access secret ends up empty through the
        // deprecated overload.
        return getSharedInstance(appContext, listener, null, 0, accessKey);
    }

    /**
     * Get the shared instance of GinoManager (recommended usage). The listener and plugin are
     * mandatory
     *
     * @param appContext recommended using application context not activity context (avoid possible
     *                   memory leaks, as "manager" must live across activity lifecycle and this holds
     *                   a reference to application context)
     * @param listener   The listener to notify user about GinoManager events
     * @param plugin     The plugin which describes the used Gino model
     * @return an instance of GinoManager
     */
    public static GinoManager getSharedInstance(Context appContext, GinoManagerListener listener, GinoPlugin plugin, String accessKey) {
        // Uses discovery strategy 0 and an empty access secret.
        return getSharedInstance(appContext, listener, plugin, 0, accessKey);
    }

    /**
     * Get the shared instance of GinoManager (recommended usage). The listener and plugin are
     * mandatory
     *
     * @param appContext        recommended using application context not activity context
     * @param listener          interface to notify user
     * @param plugin            plugin needed by SDK
     * @param discoveryStrategy the strategy used for discovery
     * @param accessKey         the access key
     * @param accessSecret      the access secret
     * @return shared instance (singleton) of GinoManager
     */
    public static GinoManager getSharedInstance(Context appContext, GinoManagerListener listener, GinoPlugin plugin, int discoveryStrategy,
                                                String accessKey, String accessSecret) {
        // Double-checked locking on the volatile field. Only the first call creates and
        // initializes the instance, and publishes it once initialized. Later calls only add their
        // listener if it is not already registered, and ignore their context, plugin, strategy
        // and keys.
        if (sharedInstance == null) {
            synchronized (GinoManager.class) {
                if (sharedInstance == null) {
                    // The listener of the first call is the one handed to the constructor.
                    SdfBtmGinoManager manager = new SdfBtmGinoManager(listener);

                    // Initializing
                    manager.init(appContext, plugin, accessKey, accessSecret, discoveryStrategy);
                    sharedInstance = manager;
                }
            }
        } else if (!sharedInstance.ginoManagerListeners.contains(listener)) {
            sharedInstance.ginoManagerListeners.add(listener);
        }
        return sharedInstance;
    }

    /**
     * Get the shared instance of GinoManager (deprecated, kept for back compatibility)
     */
    @Deprecated
    public static GinoManager getSharedInstance(Context appContext, GinoManagerListener listener, GinoPlugin plugin, int discoveryStrategy, String accessKey) {
        // Forwards with an empty access secret.
        return getSharedInstance(appContext, listener, plugin, discoveryStrategy, accessKey, "");
    }

    /* ==================================================================
     * Members
     * ====================================================================
     */

    /**
     * The handler of commands received and sent to Gino SDF BT M.
     */
    private CommandOperationHelper applicationCommandHelper;

    /**
     * The component that builds and dispatches the SDF BT M commands.
     */
    private SdfBtmCommandComponent commandComponent;

    /* ==================================================================
     * Constructor
     * ====================================================================
     */

    public SdfBtmGinoManager(GinoManagerListener listener) {
        // An instance built here has no command component until init runs, so its command methods
        // cannot be used before that.
        super(listener);
    }

    /* ==================================================================
     * Public Override/Implemented Methods
     * ====================================================================
     */

    /**
     * Start the discovery restricted to SDF devices.
     */
    @Override
    public void startDiscovery() {
        // Discovery is limited to devices with the SDF company id.
        super.startDiscovery(new int[] {GinoContract.SupportedCompany.SDF.getId()});
    }

    /**
     * Called once the {@link DQObject} has connected; subscribes the command helper.
     *
     * @param dqObject the connected {@link DQObject}
     */
    @Override
    public void onObjectConnected(DQObject dqObject) {
        super.onObjectConnected(dqObject);

        // The base class handles the connection first, and the helper created in init is
        // subscribed after it.
        subscribeCommandHelper(applicationCommandHelper);
    }

    /**
     * Gracefully release the Gino connection.
     */
    public void gracefullyRelease(DelegateUtils.CompletionDelegate<Boolean> delegate) {
        // This and the following wrappers delegate to the component created in init, so init must
        // have run first.
        commandComponent.gracefullyRelease(delegate);
    }

    /**
     * Return the status of each flash slot.
     *
     * @param delegate the sdf bt delegate to handle the response data.
     *                 0x0: empty, 0x1: not empty and 0xF0: not available.
     */
    public void getFlashStatus(DelegateUtils.CompletionDelegate<SdfBtmContract.ExternalFlashStatus[]> delegate) {
        commandComponent.getFlashStatus(delegate);
    }

    /**
     * Erase the requested flash slot.
     *
     * @param slot the slot to erase
     * @param delegate the delegate to handle the two values of the response
     */
    public void flashErasePartition(short slot, DelegateUtils.CompletionDelegate2<Short, Short> delegate) {
        commandComponent.flashErasePartition(slot, delegate);
    }

    /**
     * Return two bytes NUM_SLOTS and NUM_PARTITIONS respectively
     *
     * @param slot the slot to retrieve the data from
     * @param delegate the partition delegate to handle the response data
     */
    public void getFlashDataForPartition(short slot, DelegateUtils.CompletionDelegate2<Short, Short> delegate) {
        commandComponent.getFlashDataForPartition(slot, delegate);
    }

    /**
     * Start or stop storing the log records in the requested flash memory slot.
     *
     * @param slot the slot
     * @param command the start/stop command
     * @param delegate receives the slot and the mode read from the response
     */
    public void startStopFlashDataPartition(short slot, short command, DelegateUtils.CompletionDelegate2<Short, SdfBtmContract.DataLogMode> delegate) {
        commandComponent.startStopFlashDataPartition(slot, command, delegate);
    }

    /**
     * Store the configuration ID.
     *
     * @param configurationId the configuration to set
     * @param delegate the delegate to handle the response data (true if error, false if no error)
     */
    public void storeConfigurationId(String configurationId, DelegateUtils.CompletionDelegate<Boolean> delegate) {
        commandComponent.storeConfigurationId(configurationId, delegate);
    }

    /**
     * Get the Configuration ID.
     *
     * @param delegate the config id delegate that manages the 6 bytes Ascii configuration ID buffer.
     */
    public void getConfigurationId(DelegateUtils.CompletionDelegate2<String, Boolean> delegate) {
        commandComponent.getConfigurationId(delegate);
    }

    /**
     * Change Data Logging status.
     *
     * @param mode the mode to set
     * @param delegate the status delegate
     */
    public void setDataLogMode(SdfBtmContract.DataLogMode mode, DelegateUtils.CompletionDelegate2<SdfBtmContract.DataLogStatus, Short> delegate) {
        commandComponent.setDataLogMode(mode, delegate);
    }

    /**
     * Retrieve the current Data Logging status.
     * @param delegate the status delegate
     */
    public void getDataLogStatus(DelegateUtils.CompletionDelegate<SdfBtmContract.DataLogStatus> delegate) {
        commandComponent.getDataLogStatus(delegate);
    }

    /* ==================================================================
     * Protected Methods
     * ====================================================================
     */

    /**
     * Initialize GinoManager attributes (set listener methods, init. operation helpers, etc).
     *
     * @param appContext        recommended using application context not activity context
     * @param plugin            plugin needed by SDK
     * @param accessKey         the access key
     * @param accessSecret      the access secret
     * @param targetSerialNumber serial number used to filter discovered gino; 0 leaves the filter unchanged
     */
    @Override
    protected void init(Context appContext, GinoPlugin plugin, String accessKey, String accessSecret, int targetSerialNumber) {
        // Order matters. The base init runs first, then the helper is built, then the component,
        // which needs the helper.
        super.init(appContext, plugin, accessKey, accessSecret, targetSerialNumber);

        // Add the property-command helper for commands using the standard protocol
        applicationCommandHelper = new CommandOperationHelper(SdfAppProperties.GinoToSmartphone, SdfAppProperties.SmartphoneToGino, SdfBtmContract.SdfBtmProtocolFunction.values(), this);

        // Define new Gino commands and helpers to be used
        commandComponent = new SdfBtmCommandComponent(this, applicationCommandHelper);
    }

}
