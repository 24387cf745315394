/*
 * Mutable latitude, longitude and altitude, each defaulting to zero.
 */
package ixlelin.iotmgmt

class IotPosition (
    internal var latitude: Double = 0.0,
    internal var longitude: Double = 0.0,
    internal var altitude: Double = 0.0,
)
