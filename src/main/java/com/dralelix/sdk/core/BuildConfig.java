package com.dralelix.sdk.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.dralelix.sdk.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gino";
}
