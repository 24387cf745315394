package com.dralelix.sdk.core;

/**
 * Type of the values a property reads or writes. The order is the numeric "dataType" code of the
 * configuration JSON (GinoConfiguration.PropertyConf): 0 number, 1 string, 2 boolean, 3 raw bytes.
 */
public enum DQDataType {
    DQ_NUMBER,
    DQ_STRING,
    DQ_BOOLEAN,
    DQ_RAW
}
