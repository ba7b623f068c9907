package com.zenvitec.mazec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes text to a Mushroom app (an app that answers the Mushroom intent and gives back text to
 * put in place of it), and hands what it gives back to the keyboard, which commits it.
 */
public class MushProxyActivity extends Activity {
    private static final String ACTION = "com.adamrocker.android.simeji.ACTION_INTERCEPT";
    private static final String CATEGORY = "com.adamrocker.android.simeji.REPLACE";
    private static final String KEY = "replace_key";

    private static Intent mushIntent() {
        return new Intent(ACTION).addCategory(CATEGORY);
    }

    /**
     * Whether any installed app answers the Mushroom intent.
     */
    public static boolean hasMushIntents(Context context) {
        return !context.getPackageManager().queryIntentActivities(mushIntent(), 0).isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = mushIntent().putExtra(KEY, getIntent().getStringExtra(KEY));
            startActivityForResult(Intent.createChooser(intent, null), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String result = resultCode == RESULT_OK && data != null ? data.getStringExtra(KEY) : null;
        MazecIms ims = MazecIms.getInstance();
        if (ims != null) ims.setMushResult(result);
        finish();
    }
}
