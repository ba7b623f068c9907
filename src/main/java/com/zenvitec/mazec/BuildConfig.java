package com.zenvitec.mazec;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenvitec.mazectrial";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "trial";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "2.0.6";
    public static final String BASE_PACKAGE = "com.zenvitec.mazec";
    public static final int PRODUCT_VERSION_CODE = 25;
    public static final String PRODUCT_VERSION_NAME = "2.0.6";

    // Build Option
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final String STORE_SERVER_HOST = "https://store.example/";
    public static final String APP_ID_7NOTES = "com.sevenknowledge.sevennotesproduct";

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final String APP_ID_PRODUCT = "com.zenvitec.mazec" ;
    public static final String APP_ID_TRIAL = "com.zenvitec.mazectrial";
    public static final String APP_ID_BETA = "com.zenvitec.mazecbeta";
    public static final String APP_ID = APP_ID_TRIAL;

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final boolean DEVELOP_MODE = false;
    public static final boolean SHOW_TESTMENU = false;
    public static final boolean GLOBAL_MODE = false;
    public static final String PRODUCT_NAME = "Android-Mazec-J-T";

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final boolean EXPIRE_BY_DATE =   false;
    public static final boolean EXPIRE_BY_PERIOD = true;

    public static final String EXPIRE_DATE_STR = "";
    public static final String EXPIRE_DATE_FORMAT = "";

    public static final int    EXPIRE_DAYS           =  10;

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final boolean SUPPORT_IN_APP_BILLING			=	false;

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final boolean SUPPORT_MULTI_LANGUAGE = false;


    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final String HELP_URI = "https://help.example/support/help/";

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final boolean JAPANESE_AVAILABLE = true;

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final boolean ENGLISH_AVAILABLE = false;

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // VendorFlavor Build Option
    public static final boolean FOR_SCHOOL = false;
    public static final boolean EMBEDDED_LANG_PACK = true;
    public static final boolean EMBEDDED_MAZEC = false;
    public static final BuildOption.ProductType PRODUCT_TYPE  = BuildOption.ProductType.TRIAL;
    public static final BuildOption.DeviceName DEVICE_NAME  = BuildOption.DeviceName.NONE;
    public static final BuildOption.DeviceVendor DEVICE_VENDOR  = BuildOption.DeviceVendor.NONE;

    public static final String CDN_SERVER_HOST = "https://cdn.example/";
}
