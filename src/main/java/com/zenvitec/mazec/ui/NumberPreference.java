/*
 * Lets an EditTextPreference store a number. The dialog still edits text, but the value is written
 * as an int or float and read back as text.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * An edit text setting kept as a number, as MazecPreferences reads it: a float when the input type
 * takes decimals, an int otherwise.
 */
public class NumberPreference extends EditTextPreference {

    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isDecimal() {
        // Follows the edit text's input type, such as numberDecimal set on the preference.
        return (getEditText().getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        SharedPreferences prefs = getSharedPreferences();
        // A missing key returns the default string, so an unset setting is not shown as 0.
        if (prefs == null || !prefs.contains(getKey())) return defaultReturnValue;
        return isDecimal() ? String.valueOf(prefs.getFloat(getKey(), 0)) : String.valueOf(prefs.getInt(getKey(), 0));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return isDecimal() ? persistFloat(Float.parseFloat(value)) : persistInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            // Text that does not parse is not saved, so the stored value stays as it was.
            return false;
        }
    }
}
