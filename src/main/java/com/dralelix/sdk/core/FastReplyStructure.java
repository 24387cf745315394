package com.dralelix.sdk.core;

/**
 * The property id and the length of its value. Both are boxed, so either may be null.
 */
class FastReplyStructure{

    Integer identifier; //it is the ID of the property
    Integer length;

    FastReplyStructure(Integer identifier, Integer length){
        this.identifier = identifier;
        this.length = length;
    }

}
