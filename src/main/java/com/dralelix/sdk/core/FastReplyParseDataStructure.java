/*
 * Holds a reply payload together with a list of FastReplyStructure entries, each a property id and
 * value length.
 */
package com.dralelix.sdk.core;

import java.util.ArrayList;

class FastReplyParseDataStructure {
    byte[] payload;
    ArrayList<FastReplyStructure> structure;

    FastReplyParseDataStructure(byte[] payload, ArrayList<FastReplyStructure> structure){
        this.payload = payload;
        this.structure = structure;
    }

}
