package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.util.LocaleUtil;

/**
 * The recognition filter buttons of the menu: all, kanji, hiragana, katakana, alphabet, number
 * and symbol for Japanese; all, upper and lower case, number and symbol for Latin languages.
 */
public class MenuSelectFilter extends MenuSelectBase {
    private static final int[] FILTERS = {0, 8, 1, 2, 3, 4, 7, 9, 10};
    private static final String[] NAMES = {"all", "kanji", "hiragana", "katakana", "alpha", "number", "symbol", "upper", "lower"};

    public MenuSelectFilter(Context context) {
        super(context);
    }

    public MenuSelectFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView(int filter, String lang) {
        super.initView(filter);
        boolean latin = LocaleUtil.isLatinLanguage(lang);
        for (int i = 0; i < FILTERS.length; i++) {
            int f = FILTERS[i];
            boolean offered = latin ? (f == 0 || f == 4 || f == 7 || f == 9 || f == 10) : (f != 9 && f != 10);
            int id = RHelper.getResource("id.filter_" + NAMES[i]);
            if (findViewById(id) == null) continue;
            findViewById(id).setVisibility(offered ? VISIBLE : GONE);
            if (offered) setOnClickListener(id, f);
        }
    }

    public int getSelectedFilter() {
        return mSelected;
    }
}
