/*
 * Overall outcome of an SDK operation, paired with an error code.
 */
package ixlelin

enum class SdfPlatformSdkOperationStatus {
    Success,
    Error,
    NotImplementedYet
}
