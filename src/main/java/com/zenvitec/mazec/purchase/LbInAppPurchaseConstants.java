/*
 * Defines the add-on product IDs for in-app purchase, the short language labels that locale names
 * map to, and six encoded strings. Each product ID is the bundle ID from AddonStoreUtil followed
 * by a per-language suffix, computed once when the class is first loaded.
 * FUNCTION_MAZEC2_PRODUCT_IDS collects those IDs so LbInAppPurchaseUtils can scan them when it
 * checks purchases or recognises a product. The language labels are the values that
 * LbInAppPurchaseUtils.getLangLabelFromMazecLocale returns.
 */
package com.zenvitec.mazec.purchase;

import com.zenvitec.mazec.purchase.util.AddonStoreUtil;

/**
 * アプリ内課金用定数クラス
 */
public class LbInAppPurchaseConstants{

	//===========================
	// アプリ内課金商品ID
	//   各商品のプロダクトID
	public static String PRODUCTID_MAZEC_ADDON_JA    = AddonStoreUtil.getBundleID() + ".mazecrecognition.ja";       // mazec日本語
    /**
     * Like the line above, each ID is fixed at class load; for a bundle ID "b", this one becomes
     * "b.mazecrecognition.en".
     */
    public static String PRODUCTID_MAZEC_ADDON_EN    = AddonStoreUtil.getBundleID() + ".mazecrecognition.en";       // mazec英語
    public static String PRODUCTID_MAZEC_ADDON_FR    = AddonStoreUtil.getBundleID() + ".mazecrecognition.fr";       // mazecフランス語
    public static String PRODUCTID_MAZEC_ADDON_DE    = AddonStoreUtil.getBundleID() + ".mazecrecognition.de";       // mazecドイツ語
    public static String PRODUCTID_MAZEC_ADDON_IT    = AddonStoreUtil.getBundleID() + ".mazecrecognition.it";       // mazecイタリア語
    public static String PRODUCTID_MAZEC_ADDON_ZH    = AddonStoreUtil.getBundleID() + ".mazecrecognition.zh";       // mazec中国語
    public static String PRODUCTID_MAZEC_ADDON_KO    = AddonStoreUtil.getBundleID() + ".mazecrecognition.ko";       // mazec韓国語
    public static String PRODUCTID_MAZEC_ADDON_ES    = AddonStoreUtil.getBundleID() + ".mazecrecognition.es";       // mazecスペイン語
    public static String PRODUCTID_MAZEC_ADDON_RU    = AddonStoreUtil.getBundleID() + ".mazecrecognition.ru";       // mazecロシア語
    public static String PRODUCTID_MAZEC_ADDON_PT    = AddonStoreUtil.getBundleID() + ".mazecrecognition.pt";       // mazecポルトガル語
    public static String PRODUCTID_MAZEC_ADDON_NL    = AddonStoreUtil.getBundleID() + ".mazecrecognition.nl";       // mazecオランダ語
    public static String PRODUCTID_MAZEC_ADDON_PL    = AddonStoreUtil.getBundleID() + ".mazecrecognition.pl";       // mazecポーランド語
    public static String PRODUCTID_MAZEC_ADDON_ALL   = AddonStoreUtil.getBundleID() + ".mazecrecognition.all";	    // mazec すべての言語パック

    /**
     * Static initializers run in source order, so this array must stay below the ID fields or it
     * would capture nulls. It copies the string references at load time, so reassigning an ID
     * field later does not change the array. isPurchasedAnyMazec and isMazecProduct both scan it
     * front to back and stop at the first match.
     */
    public static final String FUNCTION_MAZEC2_PRODUCT_IDS[] = {
    PRODUCTID_MAZEC_ADDON_JA,
    PRODUCTID_MAZEC_ADDON_EN,
    PRODUCTID_MAZEC_ADDON_ES,
    PRODUCTID_MAZEC_ADDON_FR,
    PRODUCTID_MAZEC_ADDON_DE,
    PRODUCTID_MAZEC_ADDON_IT,
    PRODUCTID_MAZEC_ADDON_NL,
    PRODUCTID_MAZEC_ADDON_PT,
    PRODUCTID_MAZEC_ADDON_PL,
    PRODUCTID_MAZEC_ADDON_RU,
    PRODUCTID_MAZEC_ADDON_ZH,
    PRODUCTID_MAZEC_ADDON_ZH,
    PRODUCTID_MAZEC_ADDON_KO,
    PRODUCTID_MAZEC_ADDON_ALL,
    };

    // 言語設定
    public static final String LANG_JP = "JP";
    /**
     * A label need not match its constant's name: LANG_US holds "EN", and LANG_BR below holds
     * "PT".
     */
    public static final String LANG_US = "EN";
    public static final String LANG_FR = "FR";
    public static final String LANG_DE = "DE";
    public static final String LANG_IT = "IT";
    public static final String LANG_CN = "CN";
    public static final String LANG_TW = "TW";
    public static final String LANG_KR = "KR";
    public static final String LANG_ES = "ES";
    public static final String LANG_RU = "RU";
    public static final String LANG_BR = "PT";
    public static final String LANG_NL = "NL";
    public static final String LANG_PL = "PL";

    //
    // Mazec２ Store for Android 用 (暗号化)
    //
    public static final String STR1 =
            "NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBiWR8PhH{BMn4VV,z2wjSr4X4Yl1R6Uhy7RD0dZZj3j1iQsCuRzYcngKy7mNeVV8bkyrxyLYsudyHe[t8XV,I6h4z2Eodj";
    public static final String STR2 =
            "64rWkT5LoQFpNOn;d{pItsYZMX8nks\uffe5{QnK:e6y1I9t:Jl-Tpl{MtgJ3eFYyleszUu9uyg7Ytzt8kykWyqHOE2ki-8VtY6FISmwGylmvhcn\uffe5joKjRzTUx9qo1rxz1HwD[ThEQLz3:";
    public static final String STR3 =
            "9yfppyihH{7Q:TN96jSn\uffe5khDqLkpjlt<M7Qh2KDd;[.J3eeUiIyjnVD.z]VQmp2hIRe3}TRLEjVNx8yszx.X<[eHUMkmJfXtDpwD7.jL.dxrWREzLGDTDE";
    public static final String STR4 =
            "NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBvXlYyjcF{IvHr1I0l22OW2lFHDx2UJZI{50F1lCUj5BQvFMnrngSEjFeuSFGXZYpDCBz:iM64,NPWCtJBBNJr85spnQFgccdlFU";
    public static final String STR5 =
            ":2ynJV|HU{nWhg34eqt|c7Ce;yish:Q:qDn697WHeqj;9oH{W|oJtn;gU:S-;oxrx|87QoJg2:PEo1JmTxNhsp2Ig4[qTcU9[gqfDgWD6MoHPxYieyXpT1ix1yeYxG8fS9oW4XjoOwSkRYj";
    public static final String STR6 =
            "KS|YW]ivW}iYvmU.Us2Ryr4edhofnS;|sH3xjxvsx]ZEq8L:[Lk<|<\uffe5zMTOrgkIQf.KI:8Hs:nLy;pMy:JZQFm\uffe5k[MXdMo3<QK}zLGDTDE";

}
