/*
 * Lets an app supply extra standard property configurations; GinoManager.init installs a non-null
 * plugin as the custom configuration delegate.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.core.GinoConfiguration.ObjectPropertyConf;

import java.util.List;

public interface GinoPlugin {
    List<ObjectPropertyConf> getAppStandardProperties();
}
