/*
 * Environment chosen at sdkInit and passed to every IotSession.
 */
package ixlelin

enum class SdfPlatformSdkEnvironment {
        Development,
        Staging,
        Production
    }
