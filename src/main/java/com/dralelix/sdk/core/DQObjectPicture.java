package com.dralelix.sdk.core;

/**
 * Reference to an object's picture on the server (see DQObjectPictureRequest).
 */
public class DQObjectPicture {
    final String id;

    DQObjectPicture(String id) {
        this.id = id;
    }
}
