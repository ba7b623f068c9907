package com.zenvitec.mazec.purchase.util;

/**
 * The languages of the add-ons and dictionaries.
 */
public enum NtLocale {
	ja("ja_JP", "ja"),
	en("en_US", "en"),
	fr("fr_FR", "fr"),
	de("de_DE", "de"),
	it("it_IT", "it"),
	zhHans("zh_CN", "zh-Hans"),
	zhHant("zh_TW", "zh-Hant"),
	ko("ko_KR", "ko"),
	es("es_ES", "es"),
	ru("ru_RU", "ru"),
	pt("pt_BR", "pt"),
	nl("nl_NL", "nl"),
	pl("pl_PL", "pl");

	/** The name of the language's resources, e.g. "ja_JP". */
	final String mazecLocale;
	/** The language tag sent to the store, e.g. "zh-Hans". */
	final String tag;

	NtLocale(String mazecLocale, String tag) {
		this.mazecLocale = mazecLocale;
		this.tag = tag;
	}
}
