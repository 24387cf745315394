/*
 * Base for a transport to units: subclasses report their connectivity type, identifier and
 * availability and implement connect, disconnect and the two send paths, while events go to the
 * listener that package code sets through setListener.
 */
package com.dralelix.sdk.core;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class HardwareModule {


    public HardwareModuleListener   listener;

    public abstract DQConnectivityType getDQConnectivityType();

    public abstract Integer     getIdentifier();
    public abstract boolean     isAvailable();
    public abstract boolean     connect(DQUnit dqUnit);
    public abstract boolean     disconnect(DQUnit dqUnit);
    public abstract boolean     sendData(DQUnit dqUnit,byte [] data);
    public abstract boolean     sendBootloaderData(DQUnit dqUnit, byte[] data);

    void setListener(HardwareModuleListener listener) {

        this.listener = listener;

    }

}
