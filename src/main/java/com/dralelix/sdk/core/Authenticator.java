package com.dralelix.sdk.core;

import java.util.List;

/**
 * Answers a unit's authentication challenge.
 */
interface Authenticator {

    /**
     * @return [response to send, session key, session IV] (see DraleLixBLECrypter), or null when
     * no response can be computed
     */
    List<byte[]> computePassword(byte[] seed);
}
