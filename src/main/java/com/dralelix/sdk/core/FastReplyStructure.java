package com.dralelix.sdk.core;

/**
 * key is the property id and value its length. Both are boxed, so either may be null.
 */
class FastReplyStructure{

    Integer identifier; //it is the ID of the property
    Integer length;

    FastReplyStructure(Integer key, Integer value){
        this.identifier = key;
        this.length = value;
    }

}
