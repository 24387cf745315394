package com.dralelix.sdk.core;

import java.util.List;

/**
 * Results of the unit and object info requests made through ServerRequests.
 */
interface ServerRequestsListener {

    void onDQUnitInfoReceived(String serial, String objectId, List<Integer> hwModules, List<Integer> drvModules);

    void onDQObjectInfoReceived(DQObject object);

    void onRequestErrorForSerial(String serial, DQError error);

    void onRequestErrorForDQObjectId(String objectId, DQError error);
}
