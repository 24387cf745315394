package com.dralelix.sdk.core;

/**
 * A property of a DQV2 (or DraleLix IO) unit, built from one "objectProperties" entry of the
 * configuration JSON: its channel, and a read and/or a write configuration (null when the property
 * cannot be read or written).
 */
public class DraleLixProperty extends DQProperty {

    private final DQV2PropertyChannel channelProperty;
    private final DraleLixPropertyConfiguration readPropConf;
    private final DraleLixPropertyConfiguration writePropConf;

    DraleLixProperty(String name, String um, DQUnit unit, DQV2PropertyChannel channelProperty,
                     DraleLixPropertyConfiguration readPropConf, DraleLixPropertyConfiguration writePropConf) {
        super(name, um, unit);
        this.channelProperty = channelProperty;
        this.readPropConf = readPropConf;
        this.writePropConf = writePropConf;
    }

    DQV2PropertyChannel getChannelProperty() {
        return channelProperty;
    }

    DraleLixPropertyConfiguration getReadPropConf() {
        return readPropConf;
    }

    DraleLixPropertyConfiguration getWritePropConf() {
        return writePropConf;
    }

    @Override
    public boolean isReadable() {
        return readPropConf != null;
    }

    @Override
    public boolean isWritable() {
        return writePropConf != null;
    }

    @Override
    public DQDataType getReadDataType() {
        return readPropConf == null ? null : readPropConf.dataType;
    }

    @Override
    public DQDataType getWriteDataType() {
        return writePropConf == null ? null : writePropConf.dataType;
    }

    /**
     * Looks the property up among those registered on the unit's DQObject; null when the unit has
     * no object or no property of its own with that read identifier.
     */
    static DraleLixProperty getDraleLixPropertyForReadIdentifier(DQUnit unit, short readIdentifier) {
        DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);
        if (obj == null) {
            return null;
        }
        synchronized (obj) {
            for (DQProperty property : obj.getPropertiesByName().values()) {
                if (property instanceof DraleLixProperty && unit.equals(property.getDralelixUnit())) {
                    DraleLixPropertyConfiguration conf = ((DraleLixProperty) property).readPropConf;
                    if (conf != null && conf.identifier == readIdentifier) {
                        return (DraleLixProperty) property;
                    }
                }
            }
        }
        return null;
    }
}
