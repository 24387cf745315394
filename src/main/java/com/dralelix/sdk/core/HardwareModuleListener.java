package com.dralelix.sdk.core;

/**
 * Events of a HardwareModule about one of its DQUnits.
 */
public interface HardwareModuleListener {

    void onConnection(HardwareModule sender, DQUnit unit);

    void onDisconnection(HardwareModule sender, DQUnit unit);

    void onDataReceived(HardwareModule sender, DQUnit unit, byte[] data);

    void onHardwareError(HardwareModule sender, DQUnit unit, DQError error);
}
