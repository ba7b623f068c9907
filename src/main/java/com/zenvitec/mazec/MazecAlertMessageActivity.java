/*
 * Shows a single alert dialog built from intent extras: a message resource id, an optional button
 * opening a store URI, an optional button that switches to another input method, and a plain OK
 * button when neither is given. Any dismissal finishes the activity, and onDestroy detaches that
 * listener before dismissing the dialog.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

public class MazecAlertMessageActivity extends Activity {

    /** メッセージの文字列のリソースを意味する int 値。 */
    public static String KEY_MSG_ID = "message-id"; //$NON-NLS-1$

    /** Android Market へのリンク情報。 null なら出力しない。 null 以外が指定されたらボタンを表示。 */
    public static String KEY_MARKET_URI = "market-uri"; //$NON-NLS-1$

    public static String KEY_SWITCH_IME = "switch-ime"; //$NON-NLS-1$

    private AlertDialog mAlertDialog= null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Defaults to 0 when the extra is absent.
        final int msgID = intent.getIntExtra(KEY_MSG_ID, 0);
        final String androidMarketUrl = intent.getStringExtra(KEY_MARKET_URI);
        final boolean switchIme = intent.getBooleanExtra(KEY_SWITCH_IME, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                    .setMessage(msgID);
        // Counts the buttons that were added so the OK fallback is used only when there are none.
        int buttonNum = 0;

        // Android Market への誘導ボタンの表示判定
        if (androidMarketUrl != null) {
        	builder.setPositiveButton(
                        RHelper.getResource("string.dialog_button_to_android_market"), //$NON-NLS-1$
        			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(androidMarketUrl));
							// A new-task flag is set for the view intent started from the dialog.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
        			});
        	buttonNum++;
        }

        //他のIMEへ切り替えるボタンの表示判定
        if (switchIme) {
        	builder.setNeutralButton(
                        RHelper.getResource("string.dialog_button_switch_ime"), //$NON-NLS-1$
        			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MazecIms ims = MazecIms.getInstance();
							// Switches to another input method and then asks the IME to hide its
							// own window.
							ims.switchInputMethod();
							ims.requestHideSelf(0);
						}
        			});
        	buttonNum++;
        }

        // ボタンが 0 つの場合は OK ボタンを表示する
        if(buttonNum <= 0) {
        	// The null listener only dismisses the dialog, which then finishes the activity
        	// through the dismiss listener.
        	builder.setPositiveButton(
                        RHelper.getResource("string.dialog_button_ok"), //$NON-NLS-1$
        			null);
        }

        if(mAlertDialog != null) {
        	mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();

        // Buttons exist only once the dialog is shown, so their case is changed in onShow rather
        // than after create.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
			    Button btnPos = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
	            Button btnNeg = mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	            Button btnNeutral = mAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

	            if(btnPos != null) {
	                btnPos.setAllCaps(false);
	            }
	            if (btnNeg != null) {
	                btnNeg.setAllCaps(false);
	            }
	            if (btnNeutral != null) {
	                btnNeutral.setAllCaps(false);
	            }
			}
        });

        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismissal, whether by a button, the back key or a touch outside, ends the
				// activity.
				finish();
			}
        });

        mAlertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // The dialog goes with the activity, a rotated one makes its own; its listener would
        // finish the activity again.
        if (mAlertDialog != null) {
            mAlertDialog.setOnDismissListener(null);
            mAlertDialog.dismiss();
        }
        super.onDestroy();
    }

}
