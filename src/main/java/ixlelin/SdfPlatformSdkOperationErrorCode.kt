/*
 * NoError goes with Success; the other codes explain Error results.
 */
package ixlelin

enum class SdfPlatformSdkOperationErrorCode {
    NoError,
    Busy,
    NotInit,
    InitializationAlreadyDone
}
