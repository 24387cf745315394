package com.dralelix.sdk.core;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches an object picture over HTTPS. The result, a failure or a timeout is reported to the
 * listener. The timeout runs on the main looper.
 */
class DQObjectPictureRequest implements RemoteRequestListener {

    private static final String TAG = "DQObjectPictureRequest";

    interface DQObjectPictureRequestListener {
        void onPictureReceived(DQObjectPicture picture, Drawable pic);

        void onRequestError(DQObjectPicture picture, DQObjectPictureRequest request, DQError error);

    }

    public static final int REQ_THUMB =0;
    public static final int REQ_PICTURE =1;

    DQObjectPictureRequestListener listener;

    private RemoteRequest request = null;
    private int requestType;
    private DQObjectPicture dqObjectPicture;


    private int requestTimeout ;
    private DQObjectPictureRequestTimersHandler timers = null;


    int getRequestType(){
        return requestType;
    }

    /**
     * Returns false when no request was built (REQ_THUMB or an unknown type). The timer starts
     * before the request is issued, and onResponseReceived or onRequestFailed stops it.
     */
    boolean performRequest() {
        if (this.request == null) {
            return false;
        }

        this.timers.startRequestTimer(this.requestTimeout);
        this.request.performRequest();
        return true;
    }

    /**
     * Only REQ_PICTURE builds an HTTP request. Other types leave request null, so performRequest()
     * returns false. The timeout is T_DEFAULT_REQ (10000 ms) in every case.
     */
    DQObjectPictureRequest(DQObjectPicture objectPicture, int type, DQObjectPictureRequestListener listener) {
        this.listener = listener;
        this.dqObjectPicture = objectPicture;
        this.timers = new DQObjectPictureRequestTimersHandler(this, objectPicture);
        this.requestTimeout = DQObjectPictureRequestTimersHandler.T_DEFAULT_REQ;

        requestType = type;
        String requestUrl ;

        switch (requestType) {
            case REQ_PICTURE:
                requestUrl = "https://api.vendor.example/api/v1/picture/"+objectPicture.id;
                request = new RemoteRequest(new HttpGet(requestUrl), this);
                this.requestTimeout = DQObjectPictureRequestTimersHandler.T_DEFAULT_REQ;
                break;
            case REQ_THUMB:
                request = null;
                break;
            default:
                request = null;
        }
    }


    @Override
    public void onResponseReceived(String url, HttpResponse response) {
        this.timers.stopRequestTimer();
        try {
            // Any failure while decoding the stream, including a missing entity or a body that is no
            // image, is reported with code E_GENERIC.
            Drawable d = Drawable.createFromStream(response.getEntity().getContent(), "dqobj-" + dqObjectPicture.id );
            if (d == null) {
                throw new IllegalArgumentException("the body is no image");
            }
            listener.onPictureReceived(dqObjectPicture, d);
        }
        catch(Exception e){
            listener.onRequestError(dqObjectPicture, this, new DQError(DQError.E_GENERIC, e.getMessage()));
        }
    }

    @Override
    public void onRequestFailed(String url, String error) {
        this.timers.stopRequestTimer();
        // Transport failures also use code E_GENERIC, while timeouts use code E_TIMEOUT, so the
        // two can be told apart.
        DQError err = new DQError(DQError.E_GENERIC, error);
        listener.onRequestError(dqObjectPicture, this, new DQError(DQError.E_GENERIC, err.getMessage()));
    }

    class DQObjectPictureRequestTimersHandler {

        static final int T_DEFAULT_REQ = 10 * 1000; //10 secs default request timeout
        /**
         * 2 × 10000 = 20000 ms.
         */
        static final int T_PICTURE_REQ = 2 * T_DEFAULT_REQ; //20 secs for picture requests
        static final int T_THUMB_REQ = 10 * 1000; //10 secs for thumbnail requests

        private Handler dqObjectPictureRequestHandler = null;
        private DQObjectPictureRequestTimeoutRunnable dqObjectPictureRequestRunnable = null;

        private DQObjectPictureRequestTimersHandler(){}
        DQObjectPictureRequestTimersHandler(DQObjectPictureRequest request, DQObjectPicture dqObject) {
            this.dqObjectPictureRequestRunnable = new DQObjectPictureRequestTimeoutRunnable(request, dqObject);
            this.dqObjectPictureRequestHandler = new Handler(Looper.getMainLooper());
        }


        class DQObjectPictureRequestTimeoutRunnable implements Runnable {

            protected final DQObjectPictureRequest request;
            protected final DQObjectPicture picture;

            DQObjectPictureRequestTimeoutRunnable(DQObjectPictureRequest req, DQObjectPicture obj) {
                this.request = req;
                this.picture = obj;
            }

            /**
             * Runs only if no response stopped the timer first. It reports code E_TIMEOUT to the request's
             * listener.
             */
            public void run() {
                if (this.request.listener != null) {
                    this.request.listener.onRequestError(this.picture, this.request, new DQError(DQError.E_TIMEOUT, " DQObjectPictureRequest.performRequest()"));
                }
            }
        }

        /**
         * Removing the callback before posting keeps at most one timeout pending. A restart
         * therefore resets the countdown instead of adding a second one.
         */
        private void startTimer(Handler timerHandler, DQObjectPictureRequestTimeoutRunnable timerRunnable, int millis) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, millis);
        }

        void startRequestTimer(int millis) {
            startTimer(this.dqObjectPictureRequestHandler, this.dqObjectPictureRequestRunnable, millis);
        }

        void stopRequestTimer() {
            this.dqObjectPictureRequestHandler.removeCallbacks(this.dqObjectPictureRequestRunnable);
        }

    }

}
