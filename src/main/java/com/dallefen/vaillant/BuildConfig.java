package com.dallefen.vaillant;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dallefen.vaillant";
  public static final String BUILD_TYPE = "release";
  public static final String apiDomainName = "https://api.example";
  public static final String brand = "1";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "3.21";
}
