package com.zenvitec.mazec.purchase.util;

import java.util.Locale;

public class NtLocaleUtils {

	/**
	 * The language resource name of the locale, e.g. "ja_JP".
	 */
	public static String getMazecLocaleStr(NtLocale locale) {
		return locale.mazecLocale;
	}

	/**
	 * The locale of the device's language; English when it is none of them.
	 */
	public static NtLocale getCurrentLocale() {
		Locale l = Locale.getDefault();
		if (l.getLanguage().equals("zh")) {
			return "TW".equals(l.getCountry()) || "Hant".equals(l.getScript()) ? NtLocale.zhHant : NtLocale.zhHans;
		}
		for (NtLocale locale : NtLocale.values()) {
			if (locale.tag.equals(l.getLanguage())) return locale;
		}
		return NtLocale.en;
	}

	public static String localeStringFromLocale(NtLocale locale) {
		return locale.tag;
	}
}
