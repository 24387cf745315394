/*
 * Represents the SEED message of the DQ V2 protocol. Both constructors set the message id to SEED
 * and reset the session parameters to the SEED_DEF defaults, and getRawPayload returns whatever
 * payload was given.
 */
package com.dralelix.sdk.core;

import java.util.ArrayList;

class SeedMessage extends DQV2Message {
    private static final String TAG = "SeedMessage";
    static final int SEED_DEF_PROTOCOL_VERSION = 1;
    static final int SEED_DEF_WIN_SIZE = 1;
    static final int SEED_DEF_ACK_DELAYED_TIME_MS = 0;
    static final int SEED_DEF_MSS = 255;

    /**
     * Starts empty, so a message built with no arguments returns a zero-length payload rather than
     * null.
     */
    byte[] payload = new byte[0];

    // protocol version
    int protocolVersion;

    // list of supported mids
    ArrayList<Integer> supportedMids;

    int winSize;

    // 0 is default
    int ackDelayedTimeMs;

    int maximumSegmentSize;

    SeedMessage(){
        super();
        this.mid = DQV2Defines.SEED;
        loadDefaultParameters();
    }

    /**
     * The array is stored by reference, so later changes by the caller show in getRawPayload.
     */
    SeedMessage(byte[] payload){
        super();
        this.mid = DQV2Defines.SEED;
        this.payload = payload;
        loadDefaultParameters();
    }

    private void loadDefaultParameters() {
        this.protocolVersion = SEED_DEF_PROTOCOL_VERSION;
        // The supported mids list starts empty, while every other parameter takes its SEED_DEF
        // value.
        this.supportedMids = new ArrayList<>();

        this.winSize = SEED_DEF_WIN_SIZE;
        this.ackDelayedTimeMs = SEED_DEF_ACK_DELAYED_TIME_MS;
        this.maximumSegmentSize = SEED_DEF_MSS;
    }

    @Override
    byte[] getRawPayload(){
        return this.payload;
    }
}
