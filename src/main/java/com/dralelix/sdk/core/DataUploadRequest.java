package com.dralelix.sdk.core;

import android.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Uploads one property value to the server: POST Defs.DATA_UPLOAD_URL with HTTP Basic
 * authentication (Defs.NET_SERVER_USERNAME / NET_SERVER_PASSWORD) and the JSON body
 * {"objectId": "...", "property": "...", "timestamp": ms, "value": "string value",
 * "raw": "raw bytes in Base64"}. Any 2xx answer counts as uploaded.
 */
class DataUploadRequest implements RemoteRequestListener {

    private static final AtomicLong lastRequestId = new AtomicLong();
    private static HttpPost mostRecentPost;

    private final long requestId;
    private final DQDataUploadRequestListener listener;

    private DataUploadRequest(long requestId, DQDataUploadRequestListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    /**
     * Returns the id of the upload, or -1 when uploads are disabled or the body cannot be built.
     * With shouldReplaceMostRecentRequest the previous upload is aborted if it is still running;
     * it is then reported as failed.
     */
    static synchronized long uploadData(DQDataUploadRequestListener listener, DQObject obj, DQProperty property,
                                        DQData data, boolean shouldReplaceMostRecentRequest) {
        if (!Defs.ENABLE_DATA_UPLOAD) {
            return -1;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("objectId", obj.getObjectId());
            body.put("property", property.getName());
            body.put("timestamp", data.getTimestamp());
            body.put("value", data.getStringValue());
            body.put("raw", Base64.encodeToString(data.getRawValue(), Base64.NO_WRAP));
        } catch (JSONException e) {
            return -1;
        }

        String credentials = Defs.NET_SERVER_USERNAME + ":" + Defs.NET_SERVER_PASSWORD;
        HttpPost post = new HttpPost(Defs.DATA_UPLOAD_URL);
        post.setHeader("Authorization", "Basic "
                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));

        if (shouldReplaceMostRecentRequest && mostRecentPost != null) {
            mostRecentPost.abort();
        }
        mostRecentPost = post;

        long requestId = lastRequestId.incrementAndGet();
        new RemoteRequest(post, new DataUploadRequest(requestId, listener)).performRequest();
        return requestId;
    }

    @Override
    public void onResponseReceived(String url, HttpResponse response) {
        if (listener != null) {
            listener.onDataUploaded(requestId);
        }
    }

    @Override
    public void onRequestFailed(String url, String error) {
        if (listener != null) {
            listener.onDataUploadFailed(requestId, new DQError(DQError.E_GENERIC, error));
        }
    }
}
