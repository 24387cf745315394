package com.dralelix.sdk.core;

/**
 * A named value of a DQObject, served by one of its DQUnits. Equality is identity; the object
 * keeps the instance registered last under each name.
 */
public abstract class DQProperty {

    private final String name;
    private final String um;
    private final DQUnit dralelixUnit;

    DQProperty(String name, String um, DQUnit dralelixUnit) {
        this.name = name;
        this.um = um;
        this.dralelixUnit = dralelixUnit;
    }

    public String getName() {
        return name;
    }

    /**
     * Unit of measure, e.g. "rpm"; may be empty.
     */
    public String getUm() {
        return um;
    }

    DQUnit getDralelixUnit() {
        return dralelixUnit;
    }

    /**
     * A property can be used only while its unit is connected.
     */
    boolean isAvailable() {
        return dralelixUnit != null && dralelixUnit.connected;
    }

    public abstract boolean isReadable();

    public abstract boolean isWritable();

    /**
     * Null when the property is not readable.
     */
    public abstract DQDataType getReadDataType();

    /**
     * Null when the property is not writable.
     */
    public abstract DQDataType getWriteDataType();
}
