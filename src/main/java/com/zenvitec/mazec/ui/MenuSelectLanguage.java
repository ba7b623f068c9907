/*
 * Builds one text button for each language at run time and lets MenuSelectBase track the
 * selection. The selected index is the language's position in the list given to initView.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/**
 * The language buttons of the menu, one a language, in rows of LANGS_IN_ROW.
 */
public class MenuSelectLanguage extends MenuSelectBase {
    private static final int LANGS_IN_ROW = 4;

    private List<String> mLanguages;

    public MenuSelectLanguage(Context context) {
        super(context);
    }

    public MenuSelectLanguage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView(List<String> languages, String current) {
        mLanguages = languages;
        // indexOf gives -1 when current is not in the list, so no button starts selected and
        // getSelectedLanguage returns null.
        super.initView(languages.indexOf(current));
        // Removes the old buttons so that calling initView again adds no duplicates.
        removeAllViews();
        for (int i = 0; i < languages.size(); i++) {
            TextView button = new TextView(getContext());
            // Generated ids let MenuSelectBase find each button through its id-to-index map.
            button.setId(generateViewId());
            button.setText(languages.get(i));
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            setOnClickListener(button.getId(), i);
        }
    }

    @Override
    protected void setCountOfItemSpace(int countOfItemSpace) {
        // Example: 6 languages give a weight sum of 4, so each weight-1 button takes a quarter of
        // the row.
        super.setCountOfItemSpace(Math.min(countOfItemSpace, LANGS_IN_ROW));
    }

    public int getCountOfLangButton() {
        return mLanguages.size();
    }

    public int getCountOfLangButtonInRow() {
        return LANGS_IN_ROW;
    }

    public String getSelectedLanguage() {
        return mSelected >= 0 && mSelected < mLanguages.size() ? mLanguages.get(mSelected) : null;
    }
}
