/*
 * Sends an org.apache.http request through HttpURLConnection. performRequest starts a named thread
 * that calls execute. execute copies the method, headers, bearer token and entity onto the
 * connection. It then reads the status and the whole body and wraps them in a BasicHttpResponse
 * before disconnecting. Back on that thread, the aborted flag and the status code decide which
 * listener callback runs. Because the body is copied into a byte array first, the returned entity
 * does not depend on the closed connection.
 */
package com.dralelix.sdk.core;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP request on a thread of its own and reports the outcome to the listener. The
 * request is performed with the platform's HttpURLConnection (the platform's own org.apache.http
 * classes shadow httpclient's client); every failure, a status other than 2xx included (reported
 * with the status line), goes to onRequestFailed. A request without an Authorization header of its
 * own carries the OAuth access token while it is valid.
 */
class RemoteRequest {

    /**
     * Connect and read timeout, the same 10 s that DQObjectPictureRequest waits by default.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    private final HttpUriRequest request;
    private final RemoteRequestListener listener;

    RemoteRequest(HttpUriRequest request, RemoteRequestListener listener) {
        this.request = request;
        this.listener = listener;
    }

    void performRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken before execute so that both callbacks can name the URL, including after an
                // exception.
                String url = request.getURI().toString();
                HttpResponse response;
                try {
                    response = execute();
                } catch (IOException | RuntimeException e) {
                    listener.onRequestFailed(url, e.toString());
                    return;
                }
                int status = response.getStatusLine().getStatusCode();
                // The flag is read only after execute has returned, and it takes precedence over
                // any status.
                if (request.isAborted()) {
                    listener.onRequestFailed(url, "aborted");
                } else if (status >= 200 && status < 300) {
                    listener.onResponseReceived(url, response);
                } else {
                    // For example, a 404 reaches the listener as "HTTP/1.1 404 Not Found".
                    listener.onRequestFailed(url, response.getStatusLine().toString());
                }
            }
        }, "com.dralelix.sdk.core.RemoteRequest").start();
    }

    private HttpResponse execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getURI().toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.getMethod());
            // setRequestProperty replaces earlier values, so when a header name repeats, only its
            // last value is sent.
            for (Header header : request.getAllHeaders()) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            String token = AuthHelper.MAIN_INSTANCE.getValidAccessToken();
            // The check looks only at the request's own headers, so an explicit Authorization
            // header always wins over the token.
            if (token != null && !request.containsHeader("Authorization")) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            HttpEntity entity = request instanceof HttpEntityEnclosingRequest
                    ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (entity != null) {
                // The entity's content type is not one of the request's headers, so it is copied
                // here separately.
                if (entity.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                // Needed before getOutputStream; once the body has been written, the request
                // cannot be changed.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    entity.writeTo(out);
                }
            }
            int status = connection.getResponseCode();
            // For statuses of 400 and above, getInputStream throws, so the body comes from
            // getErrorStream, which may be null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    // read returns -1 at the end of the stream; the 4096-byte buffer rules out a 0
                    // return.
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            // The status line always reports HTTP/1.1, whatever protocol version the server used.
            BasicHttpResponse response = new BasicHttpResponse(
                    new BasicStatusLine(HttpVersion.HTTP_1_1, status, connection.getResponseMessage()));
            response.setEntity(new ByteArrayEntity(body.toByteArray()));
            return response;
        } finally {
            // Runs on both the normal and the exception path, after the body has been copied.
            connection.disconnect();
        }
    }
}
