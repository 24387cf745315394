/*
 * Package-wide constants: server endpoint strings composed from a base address, data upload
 * settings, a wait time, media, authorization capability and hardware ids, and local folder paths
 * under external storage. Most of these are compile-time constants that the compiler inlines into
 * the classes using them. Changing one therefore needs those classes rebuilt.
 */
package com.dralelix.sdk.core;

import android.os.Environment;

/************************************************************************************************/
/******************************************* Defs ***********************************************/
/************************************************************************************************/
class Defs {
    /* Constants */
    /** Configuration Files Type */
    final static String defaultJSONextension = ".json";  //default extension file is .json

    /************************************************************************************************/
    /************************************** Network Layer Defines ****************************************/
    /************************************************************************************************/
    /* SERVER API */
    static final String NET_SERVER_ADDR = "https://server-api.vendor.example/";
    /**
     * Each endpoint string extends the one before it; the units URL ends with a slash and the
     * option strings begin with one.
     */
    static final String NET_SERVER_API_URL = NET_SERVER_ADDR + "api/v1";
    static final String NET_SERVER_UNITS_URL = NET_SERVER_API_URL + "/units/";
    static final String NET_SERVER_CONF_OPT = "/configuration";
    static final String NET_SERVER_PICTURE_OPT = "/picture/";

    /* Data upload */
    static final String DATA_UPLOAD_URL = "https://server-api.vendor.example/api/v1/data",
                        NET_SERVER_USERNAME = "YOUR_USERNAME",
                        NET_SERVER_PASSWORD = "YOUR_PASSWORD";

    /* Misc */
    static final long millisToWait = 1000; //Milliseconds to wait for an event to happen



    /* ID Media */
    static final int     DMID_DQUIDIO_V1	= 1,
                         DMID_DQUIDIO_GPRS 	= 2,
                         DMID_DRALELIX_V2	= 3;

                 /* Authorization Capabilities */

    static final short  AUTH_OK_ACK_MESSAGE = 0x4F4B;

    static final byte AUTH_CAPA_REP_AES256 = (byte) 1;
    static final byte AUTH_CAPA_REP_AES256_LIGHT = (byte) 2;

    /* HW Ids */
    static final int HWID_BLE = 1;
    static final int HWID_BT21 = 2;
    static final int HWID_GPRS = 3;
    static final int HWID_TEST = 0;

    /* Folder for Units Configuration */
    static final String dralelixFolderPath = Environment.getExternalStorageDirectory().getPath() + "/DraleLix/";
    /**
     * The base folder comes from Environment.getExternalStorageDirectory() when Defs is first
     * loaded, so these paths are not compile-time constants and stay fixed for the process. Each
     * path ends with a slash.
     */
    static final String unitsConfigurationFolderPath = dralelixFolderPath + "UnitsConfiguration/";
    static final String unitsInfoFolderPath = dralelixFolderPath + "UnitsInfo/";
    static final String objectsInfoFolderPath = dralelixFolderPath + "ObjectsInfo/";

    static final String SDK_VERSION = "TEST";
    static final boolean ENABLE_DATA_UPLOAD = true;

}
