/*
 * Compile-time build switches. The enums define device type, product tier, device name, vendor and
 * market, and the constants fix this build's choices. The enums are also used by BuildConfig,
 * which sets the product type to TRIAL and the device name and vendor to NONE.
 */
package com.zenvitec.mazec;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------
public class BuildOption {

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public enum DeviceType {SMARTPHONE, TABLET};

    /**
     * BuildConfig.PRODUCT_TYPE takes its value from this enum.
     */
    public enum ProductType {PREMIUM, TRIAL, FREE};
    public enum DeviceName {NONE, KINDLEFIRE};
    /**
     * BuildConfig.DEVICE_VENDOR is NONE in this build, so vendor-specific branches keyed on it do
     * not apply.
     */
    public enum DeviceVendor {NONE, ONKYO, AMAZON, SAMSUNG, LG};

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //true -> 英字キーボード変換モード
    public static final boolean KEYBOARD_CONVERSION_MODE = false;

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // VendorFlavor Build Option
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final DeviceType DEVICE_TYPE = DeviceType.SMARTPHONE;

    // 法人向けかどうか
    public static final boolean FOR_ENTERPRISE			=	false;

    public enum MarketType {NONE, AU, AU_SMARTPASS};
    /**
     * Fixed to NONE, so any code comparing against AU or AU_SMARTPASS takes the non-market path.
     */
    public static final MarketType MARKET_TYPE = MarketType.NONE;
}
