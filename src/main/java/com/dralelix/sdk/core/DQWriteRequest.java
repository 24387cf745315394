/*
 * Carries a write's property-to-value map, stored as passed, so drivers can hand the same request
 * back when the unit acknowledges or refuses it.
 */
package com.dralelix.sdk.core;

import java.util.Map;

/**
 * A write of values to properties.
 */
public class DQWriteRequest extends DQRequest {

    private final Map<? extends DQProperty, ? extends DQData> propertiesAndDatas;

    DQWriteRequest(Map<? extends DQProperty, ? extends DQData> propertiesAndDatas) {
        super(DQRequestType.WRITE);
        this.propertiesAndDatas = propertiesAndDatas;
    }

    public Map<? extends DQProperty, ? extends DQData> getPropertiesAndDatas() {
        return propertiesAndDatas;
    }
}
