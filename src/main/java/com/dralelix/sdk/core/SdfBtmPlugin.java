/*
 * Supplies the standard property configurations for the SDF BT M model. Each call builds a new
 * list with six entries, one for each SdfAppProperties constant, in declaration order. Every entry
 * uses channel 0 of the standard channel type, the same numbers 3 and 2, and an empty final
 * string. The entries differ in which of the two PropertyConf argument positions is filled.
 */
package com.dralelix.sdk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares the standard properties of the Gino SDF BT M model.
 */
public class SdfBtmPlugin implements GinoPlugin {
    public SdfBtmPlugin() {
    }

    @Override
    public List<GinoConfiguration.ObjectPropertyConf> getAppStandardProperties() {
        // Because a fresh mutable list is returned each time, callers may change it without
        // affecting later calls.
        List<GinoConfiguration.ObjectPropertyConf> properties = new ArrayList<>();

        // SmartphoneToGino is the only entry whose PropertyConf sits in the fourth argument with
        // the third left null. The manager's command helper sends commands through this property.
        properties.add(new GinoConfiguration.ObjectPropertyConf(
                SdfBtmGinoManager.SdfAppProperties.SmartphoneToGino,
                new GinoConfiguration.ChannelConf(0L, GinoContract.STANDARD_CHANNEL_TYPE),
                null,
                new GinoConfiguration.PropertyConf(SdfBtmGinoManager.SdfAppProperties.SmartphoneToGino, 3, 2),
                ""
        ));

        // GinoToSmartphone is the property from which the command helper reads responses. Its
        // PropertyConf is in the third position, as it is for the remaining four entries.
        properties.add(new GinoConfiguration.ObjectPropertyConf(
                SdfBtmGinoManager.SdfAppProperties.GinoToSmartphone,
                new GinoConfiguration.ChannelConf(0L, GinoContract.STANDARD_CHANNEL_TYPE),
                new GinoConfiguration.PropertyConf(SdfBtmGinoManager.SdfAppProperties.GinoToSmartphone, 3, 2),
                null,
                ""
        ));

        properties.add(new GinoConfiguration.ObjectPropertyConf(
                SdfBtmGinoManager.SdfAppProperties.TickTime,
                new GinoConfiguration.ChannelConf(0L, GinoContract.STANDARD_CHANNEL_TYPE),
                new GinoConfiguration.PropertyConf(SdfBtmGinoManager.SdfAppProperties.TickTime, 3, 2),
                null,
                ""
        ));

        properties.add(new GinoConfiguration.ObjectPropertyConf(
                SdfBtmGinoManager.SdfAppProperties.DM1,
                new GinoConfiguration.ChannelConf(0L, GinoContract.STANDARD_CHANNEL_TYPE),
                new GinoConfiguration.PropertyConf(SdfBtmGinoManager.SdfAppProperties.DM1, 3, 2),
                null,
                ""
        ));

        properties.add(new GinoConfiguration.ObjectPropertyConf(
                SdfBtmGinoManager.SdfAppProperties.KeyStatus,
                new GinoConfiguration.ChannelConf(0L, GinoContract.STANDARD_CHANNEL_TYPE),
                new GinoConfiguration.PropertyConf(SdfBtmGinoManager.SdfAppProperties.KeyStatus, 3, 2),
                null,
                ""
        ));

        properties.add(new GinoConfiguration.ObjectPropertyConf(
                SdfBtmGinoManager.SdfAppProperties.TractorVIN,
                new GinoConfiguration.ChannelConf(0L, GinoContract.STANDARD_CHANNEL_TYPE),
                new GinoConfiguration.PropertyConf(SdfBtmGinoManager.SdfAppProperties.TractorVIN, 3, 2),
                null,
                ""
        ));

        return properties;
    }
}
