package com.dralelix.sdk.core;

/**
 * Outcome of an upload started with DQManager.uploadData; the id is the one uploadData returned.
 * Both callbacks run on the upload's own thread.
 */
public interface DQDataUploadRequestListener {

    void onDataUploaded(long requestId);

    void onDataUploadFailed(long requestId, DQError error);
}
