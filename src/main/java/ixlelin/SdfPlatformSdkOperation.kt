/*
 * Result of init and connect: an outcome plus the reason.
 */
package ixlelin

class SdfPlatformSdkOperation(val operationStatus: SdfPlatformSdkOperationStatus, val operationErrorCode: SdfPlatformSdkOperationErrorCode)
