/*
 * Three write modes, each carrying an integer code from 0 to 2 in value.
 */
package com.dralelix.sdk.core;

public enum DQWriteMode {
    START(0),
    UPDATE(1),
    STOP(2);

    int value;

    DQWriteMode(int value) {
        this.value = value;
    }
}
