package com.dralelix.sdk.core;

/**
 * Holds the OAuth access token given to DQManager and the time until which it is valid.
 */
enum AuthHelper {
    MAIN_INSTANCE;

    private String accessToken;
    private long validUntilMillis;

    /**
     * @param validityPeriod validity in milliseconds from now
     * @return false when the token is null or empty (nothing is stored then)
     */
    synchronized boolean setOAuthAccessToken(String token, long validityPeriod) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        accessToken = token;
        validUntilMillis = System.currentTimeMillis() + validityPeriod;
        return true;
    }

    /**
     * @return the token while it is valid, else null
     */
    synchronized String getValidAccessToken() {
        return accessToken != null && System.currentTimeMillis() < validUntilMillis ? accessToken : null;
    }

    synchronized boolean resetOAuthAccessToken() {
        accessToken = null;
        validUntilMillis = 0;
        return true;
    }
}
