/*
 * Builds the GinoConfiguration sent to the module and turns it into JSON. createConfiguration
 * first makes a base configuration seeded by getAppStandardProperties, which holds the six SDK
 * standard properties followed by any from the custom delegate. It then walks the DBCs registered
 * through setDbc and appends one property per frame and one per signal, numbering them with
 * consecutive identifiers. The single SHARED constant holds the DBC map, the delegate and the
 * duplicate-name flag, so these must be set before createConfiguration for them to take effect.
 * marshal serializes the result with Jackson.
 */
package com.dralelix.sdk.core;

import android.text.TextUtils;
import android.util.SparseArray;

import com.dralelix.sdk.core.GinoConfiguration.ChannelConf;
import com.dralelix.sdk.core.GinoConfiguration.ObjectPropertyConf;
import com.dralelix.sdk.core.GinoConfiguration.PropertyConf;
import com.dralelix.sdk.core.dbc.Dbc;
import com.dralelix.sdk.utils.DQLog;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public enum GinoConfigurationManager implements GinoPlugin {
    /**
     * The only instance, so every caller reads and changes the same DBC map, delegate and naming
     * flag.
     */
    SHARED;

    /**
     * When set, its standard properties are appended after the SDK's own. When null, only the six
     * SDK properties are used.
     */
    private GinoPlugin customConfigurationDelegate;
    
    public void setCustomConfigurationDelegate(GinoPlugin customConfigurationDelegate) {
        this.customConfigurationDelegate = customConfigurationDelegate;
    }

    private static final String TAG = "GinoConfigurationManager";

    /**
     * Bus number to DBC. SparseArray keeps keys in ascending order, which fixes the order buses
     * are numbered in.
     */
    private SparseArray<Dbc> knownDbc = new SparseArray<>();

    /**
     * When true, createPropertyName qualifies names with the bus number and, for signals, the
     * frame name.
     */
    boolean avoidDuplicatePropertyNames = false;

    /**
     * Registering a second DBC for the same bus replaces the first. The change only shows up in
     * configurations built afterwards.
     */
    public void setDbc(Dbc dbc, int can) {
        knownDbc.put(can, dbc);
    }

    /**
     * The list is a new ArrayList, so append can later add DBC properties to it. The constructor
     * sets visibility to private whatever is passed.
     */
    GinoConfiguration createBaseConfiguration(String serial, String objectName) {
        List<ObjectPropertyConf> objectProperties = new ArrayList<>();
        objectProperties.addAll(getAppStandardProperties());

        return new GinoConfiguration(objectName,serial,1,GinoConfiguration.Visibility.PRIVATE,objectProperties);
    }
    
    /**
     * Each of the six properties uses channel id 0 on STANDARD_CHANNEL_TYPE and data type 3. Only
     * the one sent from the SDK has a write configuration; the others have only a read
     * configuration. The null side is left out of the JSON by NON_NULL.
     */
    final List<ObjectPropertyConf> getSdkStandardProperties() {
        List<ObjectPropertyConf> objectProperties = new ArrayList<>();

        // Write-only, with payload length 2. Its read configuration is null.
        objectProperties.add(
            new ObjectPropertyConf(
                    GinoContract.StandardProperties.SDKToGino,
                    new ChannelConf(0, GinoContract.STANDARD_CHANNEL_TYPE),
                    null,
                    new PropertyConf(
                            GinoContract.StandardProperties.SDKToGino,
                            3,
                            2),
                    ""
            )
        );

        // Read-only counterpart of the property above, also with payload length 2.
        objectProperties.add(
                new ObjectPropertyConf(
                        GinoContract.StandardProperties.GinoToSDK,
                        new ChannelConf(0, GinoContract.STANDARD_CHANNEL_TYPE),
                        new PropertyConf(
                                GinoContract.StandardProperties.GinoToSDK,
                                3,
                                2),
                        null,
                        ""
                )
        );

        // The four GPS properties are read-only, with payload lengths 6, 14, 6 and 1 in turn.
        objectProperties.add(
                new ObjectPropertyConf(
                        GinoContract.StandardProperties.GpsTimeDateProperty,
                        new ChannelConf(0, GinoContract.STANDARD_CHANNEL_TYPE),
                        new PropertyConf(
                                GinoContract.StandardProperties.GpsTimeDateProperty,
                                3,
                                6),
                        null,
                        ""
                )
        );

        objectProperties.add(
                new ObjectPropertyConf(
                        GinoContract.StandardProperties.GpsPositionProperty,
                        new ChannelConf(0, GinoContract.STANDARD_CHANNEL_TYPE),
                        new PropertyConf(
                                GinoContract.StandardProperties.GpsPositionProperty,
                                3,
                                14),
                        null,
                        ""
                )
        );

        objectProperties.add(
                new ObjectPropertyConf(
                        GinoContract.StandardProperties.GpsSpeedDirectionProperty,
                        new ChannelConf(0, GinoContract.STANDARD_CHANNEL_TYPE),
                        new PropertyConf(
                                GinoContract.StandardProperties.GpsSpeedDirectionProperty,
                                3,
                                6),
                        null,
                        ""
                )
        );

        objectProperties.add(
                new ObjectPropertyConf(
                        GinoContract.StandardProperties.GpsSatelliteInfoProperty,
                        new ChannelConf(0, GinoContract.STANDARD_CHANNEL_TYPE),
                        new PropertyConf(
                                GinoContract.StandardProperties.GpsSatelliteInfoProperty,
                                3,
                                1),
                        null,
                        ""
                )
        );

        return objectProperties;
    }

    /**
     * The SDK properties always come first, so the delegate's properties follow identifiers 0x00
     * to 0x13 in the list.
     */
    @Override
    public List<ObjectPropertyConf> getAppStandardProperties() {
        List<ObjectPropertyConf> objectProperties = new ArrayList<>();

        objectProperties.addAll(getSdkStandardProperties());

        if (customConfigurationDelegate != null)
            objectProperties.addAll(customConfigurationDelegate.getAppStandardProperties());
        
        return objectProperties;
    }

    /**
     * With the flag on, signal "RPM" on bus 1 in frame "ENGINE" becomes "CAN1.ENGINE.RPM", and the
     * frame itself becomes "CAN1.ENGINE". With the flag off, signals of the same name on different
     * frames or buses get the same name.
     */
    String createPropertyName(String signalName, int can, String frameName) {
        if (!avoidDuplicatePropertyNames)
            return signalName;
        else {
            // Frame properties pass a null frame name, and isEmpty treats null like "", giving the
            // two-part form.
            if (TextUtils.isEmpty(frameName)) {
                return String.format("CAN%d.%s", can, signalName);
            } else {
                return String.format("CAN%d.%s.%s", can, frameName, signalName);
            }
        }
    }

    /**
     * Buses are visited in ascending bus number, since SparseArray keeps keys sorted. The first
     * bus's identifiers start at 0x30, above the standard identifiers 0x00 to 0x13; each further
     * bus goes on after the identifiers of the buses before it.
     */
    public GinoConfiguration createConfiguration(String serial, String objectName) {
        GinoConfiguration configuration = createBaseConfiguration(serial,objectName);
        int identifier = GinoContract.CAN_IDENTIFIER_OFFSET;
        for (int i = 0; i < knownDbc.size(); i++) {
            int can = knownDbc.keyAt(i);
            Dbc dbc = knownDbc.valueAt(i);
            // append returns how many identifiers it used, which moves the start point for the
            // next bus. For example, one frame with three signals on bus 0 uses 0x30 to 0x33, so
            // bus 1 starts at 0x34.
            identifier += append(configuration, dbc, can,  identifier);
        }
        return configuration;
    }

    /**
     * Produces indented JSON from the getters, leaving out NON_NULL fields that are null. If
     * serialization throws, the error is logged and "{}" is returned, so callers always get a
     * string.
     */
    @JsonIgnore
    public String marshal(GinoConfiguration config) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        String str = "{}";
        try {
            str =  mapper.writeValueAsString(config);
        } catch (IOException e) {
            DQLog.e(TAG, "Error marshalling configuration:"+e.getMessage());
            e.printStackTrace();
        }
        return str;
    }

    // Adds one property per frame and one per signal, with consecutive identifiers;
    // returns how many identifiers were used.
    private int append(GinoConfiguration config, Dbc dbc, int can, int identifier) {
        // Used as a mutable counter shared with both createProperty overloads. Each call moves it
        // on by exactly one.
        AtomicInteger nextIdentifier = new AtomicInteger(identifier);
        for (Dbc.CANFrame frame : dbc.getFrameList()) {
            ObjectPropertyConf frameProperty = createProperty(frame,can, nextIdentifier);
            // The frame is added before its signals, so a frame with identifier n has signals n+1,
            // n+2 and so on.
            config.objectProperties.add(frameProperty);

            for (Dbc.CANSignal signal : frame.getSignals()) {
                ObjectPropertyConf property = createProperty(frame, signal, can, nextIdentifier);
                config.objectProperties.add(property);
            }
        }
        // Equals the number of properties added, since each one uses one identifier.
        return nextIdentifier.get() - identifier;
    }

    /**
     * A frame property can be both read and written. Both configurations use data type 3 and
     * payload length 2, and both are public.
     */
    private ObjectPropertyConf createProperty(Dbc.CANFrame frame, int can, AtomicInteger nextIdentifier) {
        ChannelConf channelConf = createChannelConf(frame, can);

        PropertyConf response = new PropertyConf(nextIdentifier.get(), 3, 2);
        response.setPropertyVisibility(GinoConfiguration.Visibility.PUBLIC);

        // getAndIncrement returns the same value as the get above and only then advances. So the
        // read and write configurations share one identifier and the counter moves once.
        PropertyConf write = new PropertyConf(nextIdentifier.getAndIncrement(), 3, 2);
        write.setPropertyVisibility(GinoConfiguration.Visibility.PUBLIC);

        // Passing a null frame name gives "CAN<bus>.<frame>" when qualification is on.
        String propertyName = createPropertyName(frame.getName(), can, null);


        return new ObjectPropertyConf(propertyName, channelConf,response,write,"");
    }

    /**
     * A signal property is read-only. Its write configuration is null, so it is left out of the
     * JSON.
     */
    private ObjectPropertyConf createProperty(Dbc.CANFrame frame, Dbc.CANSignal signal, int can, AtomicInteger nextIdentifier) {
        ChannelConf channelConf = createChannelConf(frame, signal, can);

        PropertyConf response = new PropertyConf(nextIdentifier.getAndIncrement(), 0, 2);
        response.setPropertyVisibility(GinoConfiguration.Visibility.PUBLIC);

        // The first step combines "initialValue" with the signal factor and stores the result
        // under key "a". The second combines "a" with the offset and stores it under "result". The
        // second step reads what the first writes, so their order must stay as it is.
        response.setConversionFormulas(Arrays.asList(
            new GinoConfiguration.FormulaOperation(
                    new GinoConfiguration.FormulaOperand<>(0, "initialValue"),
                    2,
                    new GinoConfiguration.FormulaOperand<>(1, signal.getFactor()),
                    "a"),
            new GinoConfiguration.FormulaOperation(
                    new GinoConfiguration.FormulaOperand<>(0, "a"),
                    0,
                    new GinoConfiguration.FormulaOperand<>(1, signal.getOffset()),
                    "result")
        ));

        String propertyName = createPropertyName(signal.getName(), can, frame.getName());

        // A null unit becomes "", so signal properties never have a null unit.
        String um = signal.getUnit() == null ? "" : signal.getUnit();

        return new ObjectPropertyConf(propertyName, channelConf, response, null, um);

    }

    /**
     * Covers the whole frame: start bit 0 and length DLC times 8, so a DLC of 8 gives 64. isSigned
     * is left null and so is omitted from the JSON.
     */
    ChannelConf createChannelConf(Dbc.CANFrame frame, int can) {
        // The bus number is passed as the channel type. For buses 0 and 1 this matches
        // CAN0_CHANNEL_TYPE and CAN1_CHANNEL_TYPE.
        ChannelConf channelConf = new ChannelConf(0,can);
        channelConf.setEndian(1);
        channelConf.setMessageId(frame.getId());
        channelConf.setStartBit(0);
        channelConf.setLen(frame.getDlc()*8);
        return channelConf;
    }

    ChannelConf createChannelConf(Dbc.CANFrame frame, Dbc.CANSignal signal, int can) {
        ChannelConf channelConf = new ChannelConf(0,can);
        // Little-endian maps to 1, the same code used for whole-frame channels, and big-endian
        // maps to 0.
        channelConf.setEndian(signal.isLittleEndian() ? 1 : 0);
        channelConf.setMessageId(frame.getId());
        channelConf.setStartBit(signal.getStartBit());
        channelConf.setLen(signal.getSignalSize());
        channelConf.setIsSigned(signal.isSigned());
        return channelConf;
    }
}
