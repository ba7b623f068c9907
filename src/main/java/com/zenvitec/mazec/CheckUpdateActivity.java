/*
 * Hosts a dictionary update check in a title-less activity and closes itself when the check
 * reports done. The two static starters set the same boolean extra: true for a check started by
 * the user, false for one at startup. onCreate reads that extra to choose between
 * NtDownloadManagerForMazecDic's two check methods. While the check runs, CmTaskManager holds this
 * activity, and the finish listener clears it before closing. Any touch on the activity also
 * finishes it.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;

//辞書更新確認用のアクティビティ。
public class CheckUpdateActivity extends FragmentActivity {

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The manager is initialized before getInstance, then given this activity for the duration
		// of the check.
		CmTaskManager.initialize();	
		CmTaskManager.getInstance().setActivity(this);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Defaults to true, so a launch without the extra behaves like a user-started check.
		boolean showDownloadMsg = getIntent().getBooleanExtra("com.zenvitec.mazectrialshowmsg", true); 
		
		NtDownloadManagerForMazecDic.OnFinishedListener listener = new NtDownloadManagerForMazecDic.OnFinishedListener() {
				
			@Override
			public void onFinish(boolean isInterrupted) {

				// Clears the activity reference before finishing so the manager does not keep a
				// finished activity.
				CmTaskManager.initialize();
				CmTaskManager.getInstance().setActivity(null);
				CheckUpdateActivity.this.finish();
			}
		};
		
		if (showDownloadMsg) {
			new NtDownloadManagerForMazecDic(this).dictionaryUpdateCheckOnUserOperation(listener);
			
		} else {
			
			new NtDownloadManagerForMazecDic(this).dictionaryUpdateCheckOnStartup(listener);
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Any touch closes the activity, even while a check is still in progress.
		finish();
		return false;	
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static void startActivityForUserOperation(Context ctx) {
		
		Intent intent = new Intent(ctx, CheckUpdateActivity.class);
		// Needed so ctx can be a non-Activity context such as a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.zenvitec.mazectrialshowmsg", true);
		ctx.startActivity(intent);
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static void startActivityForStartUp(Context ctx) {
		
		Intent intent = new Intent(ctx, CheckUpdateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.zenvitec.mazectrialshowmsg", false);
		ctx.startActivity(intent);
	}
}
