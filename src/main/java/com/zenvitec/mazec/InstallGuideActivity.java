/*
 * Setup guide screen with links to the system input-method settings, this app's settings and help
 * pages, plus an import button for each known source package installed on the device. Import
 * buttons start disabled until LangResouceManager reports that the initial languages are
 * installed, either at creation or later through initialLanguagesInstalled. Tapping a button
 * creates a DataImporter that reads from that package's context and writes into this activity, and
 * each reported status code is shown as a toast. While mDataImporter is set, further taps start
 * nothing and the buttons stay disabled; the IMPORT_FINISHED callback clears it and enables them
 * again.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitec.mazec.purchase.util.CmTaskManager;

public class InstallGuideActivity extends Activity implements LangResouceManager.Listener {

	TextView mBtnImportFromBeta;
	TextView mBtnImportFromTrial;
	TextView mBtnImportFrom7notes;
	/**
	 * Non-null only while an import runs; it is set in importDataFrom and cleared by the
	 * IMPORT_FINISHED callback on the UI thread.
	 */
	DataImporter mDataImporter;
	
	private final static String GLOBAL_SUPPORT_URI = "https://helpdesk.example/forum";
	private final static String TWITTER_URI = "http://feed.example/news/";
	private final static String WEBSITE_URI = "https://www.vendor.example/help/";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Decides whether import buttons start enabled. When it is false, they are enabled later
		// by initialLanguagesInstalled.
		boolean bInitial = false; 
    	LangResouceManager resourceManager = LangResouceManager.getInstance(this);
    	if (resourceManager.checkInitialLanguages()) {
        	// 初期言語がインストール済みならインポートボタンを有効にする
        	bInitial = true;
        }
        else {
            // 初期言語インストール状況が変化したら反映を受け取る
            resourceManager.addListener(this);
        }
    	
        // ソフトキーボードを常に隠す
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(RHelper.getResource("layout.install_guide_main"));

		EditText ed = (EditText)findViewById(RHelper.getResource("id.input_form"));
		// Returning false lets the EditText still handle the touch normally after taking focus.
		ed.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocus();
				return false;
			}});
		
		View toLangSetting = findViewById(RHelper.getResource("id.to_lang_setting_button"));
		toLangSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
				startActivity(intent);
			}
		});

		View toMazecSetting = findViewById(RHelper.getResource("id.to_mazec_setting_button"));
		if ( toMazecSetting != null ) {
			toMazecSetting.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showSettings();
				}
			});
		}

		boolean isBetaInstalled = false;
		mBtnImportFromBeta = (TextView)findViewById(RHelper.getResource("id.button_import_from_beta"));
		// The beta and trial sources are offered only in PREMIUM builds and only when that package
		// is installed.
		if ((BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.PREMIUM) && isInstalledPackage("com.zenvitec.mazecbeta")) {
			isBetaInstalled = true;
			setupImportButtton(mBtnImportFromBeta, "com.zenvitec.mazecbeta", bInitial);
		}
		else{
			mBtnImportFromBeta.setVisibility(View.GONE);
		}
		
		boolean isTrialInstalled = false;
		mBtnImportFromTrial = (TextView)findViewById(RHelper.getResource("id.button_import_from_trial"));
		if ((BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.PREMIUM) && isInstalledPackage("com.zenvitec.mazectrial")) {
			isTrialInstalled = true;
			setupImportButtton(mBtnImportFromTrial, "com.zenvitec.mazectrial", bInitial);
		}
		else{
			mBtnImportFromTrial.setVisibility(View.GONE);
		}
		
		boolean isPackageInstalled = false;
		mBtnImportFrom7notes = (TextView)findViewById(RHelper.getResource("id.button_import_from_7notes"));
		// This source is checked in every build type.
		if (isInstalledPackage("com.sevenknowledge.sevennotesproduct")) {
			isPackageInstalled = true;
			setupImportButtton(mBtnImportFrom7notes, "com.sevenknowledge.sevennotesproduct", bInitial);
		}
		else{
			mBtnImportFrom7notes.setVisibility(View.GONE);
		}
		
		// When no import button is visible, the import section's separator is hidden as well.
		if(!isBetaInstalled && !isTrialInstalled && !isPackageInstalled) {
			hideView("id.import_line");
		}

		View websiteButton = findViewById(RHelper.getResource("id.website_button"));
		if (websiteButton != null) {
			websiteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URI));
					startActivity(intent);
				}
			});
		}
		
		View twitterButton = findViewById(RHelper.getResource("id.twitter_button"));
		if (twitterButton != null) {
				twitterButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URI));
						startActivity(intent);
					}
				});
		}
		// グローバルサポートは非表示
		hideView("id.global_support_line");
		hideView("id.global_support_message");
		hideView("id.global_support_button");
		
	}
	
    @Override
    protected void onDestroy() {
    	// Unregisters so the manager no longer calls back into a destroyed activity.
    	LangResouceManager resourceManager = LangResouceManager.getInstance(this);
    	resourceManager.removeListener(this);
        
    	super.onDestroy();
    }
	
	private void hideView(String tag) {
		View view = findViewById(RHelper.getResource(tag));
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}
	
	private boolean isInstalledPackage(String packageName) {
		boolean isInstalled = false;
		// An empty name is reported as not installed without querying PackageManager.
		if (packageName.length() > 0) {
			PackageManager pm = getPackageManager();
			try {
				// A package that is not installed throws NameNotFoundException, which leaves
				// isInstalled false.
				ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				if (app != null)
					isInstalled = true;
			} catch (PackageManager.NameNotFoundException e) {
				/* 例外の場合は未インストール判定でOKなのでキャッチしたら何もしなくてよい */
			}
		}
		return isInstalled;
	}

	private void setupImportButtton(TextView button, final String packageName, boolean enabled) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importDataFrom(packageName);
			}
		});
		// Disabled until the initial languages are available, because the import needs a target
		// conversion engine.
		button.setEnabled(enabled);
	}

	protected void importDataFrom(String packageName) {
		// Together with the null check, the lock keeps a second tap from starting another import
		// while one is running.
		synchronized (this) {
			if (mDataImporter == null) {
				CmTaskManager.initialize();
				
				Context contextFrom = getPackageContext(packageName);
				// If the source package's context cannot be created, the tap does nothing: buttons
				// stay enabled and no toast appears.
				if (contextFrom != null) {
					mBtnImportFromBeta.setEnabled(false);
					mBtnImportFromTrial.setEnabled(false);
					mBtnImportFrom7notes.setEnabled(false);

					// This activity is the target context, so the imported data goes into this
					// app's own preferences and dictionaries.
					mDataImporter = new DataImporter(contextFrom, InstallGuideActivity.this, new DataImporter.StatusListener() {
						@Override
						public void statusChanged(int status, int error) {
							int resId = 0;
							switch (status) {
							case DataImporter.IMPORT_START:
								resId = RHelper.getResource("string.import_start");
								break;
							case DataImporter.IMPORT_FINISHED:
								resId = RHelper.getResource("string.import_finished");
								// Re-enables the buttons only once per import, because
								// mDataImporter is cleared right after.
								if (mDataImporter != null) {
									mBtnImportFromBeta.setEnabled(true);
									mBtnImportFromTrial.setEnabled(true);
									mBtnImportFrom7notes.setEnabled(true);
									mDataImporter = null;
								}
								break;
							case DataImporter.IMPORT_PREFERENCE_START:
								resId = RHelper.getResource("string.import_preference_start");
								break;
							case DataImporter.IMPORT_PREFERENCE_FINISHED:
								resId = RHelper.getResource((error == 0) ? "string.import_preference_finished" : "string.import_preference_failed");
								break;
							case DataImporter.IMPORT_USER_DICTS_START:
								resId = RHelper.getResource("string.import_user_dict_start");
								break;
							case DataImporter.IMPORT_USER_DICTS_FINISHED:
								resId = RHelper.getResource((error == 0) ? "string.import_user_dict_finished" : "string.import_user_dict_failed");
								break;
							case DataImporter.IMPORT_USER_WORDS_START:
								resId = RHelper.getResource("string.import_user_words_start");
								break;
							case DataImporter.IMPORT_USER_WORDS_FINISHED:
								// PARTIALLY gets its own message. Every other error value falls
								// through default into the FAILED case, where 0 shows the success
								// text and any nonzero value shows the failure text.
								switch (error) {
								case DataImporter.ERROR_IMPORT_USER_WORDS_PARTIALLY:
									resId = RHelper.getResource("string.import_user_words_partially");
									break;
								default:
								case DataImporter.ERROR_IMPORT_USER_WORDS_FAILED:
									resId = RHelper.getResource((error == 0) ? "string.import_user_words_finished" : "string.import_user_words_failed");
									break;
								}
								break;
							case DataImporter.IMPORT_LEARN_WORDS_START:
								resId = RHelper.getResource("string.import_lean_words_start");
								break;
							case DataImporter.IMPORT_LEARN_WORDS_FINISHED:
								resId = RHelper.getResource((error == 0) ? "string.import_lean_words_finished" : "string.import_learn_words_failed");
								break;
							default:
								break;
							}
							// Status values without a case leave resId at 0, so they show no
							// toast.
							if (resId != 0) {
								Toast.makeText(InstallGuideActivity.this, getString(resId), Toast.LENGTH_LONG).show();
							}
						}
					});
					mDataImporter.start();
				}
			}
		}
	}
	
	private Context getPackageContext(String packageName) {
		Context context = null;
		try {
			// CONTEXT_IGNORE_SECURITY loads the package context regardless of security
			// restrictions. A missing package leaves context null, which the caller uses to skip
			// the import.
			context = createPackageContext(packageName, CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return context;
	}

	public boolean isActivated() {
		// True for every build type except TRIAL.
		return BuildConfig.PRODUCT_TYPE != BuildOption.ProductType.TRIAL;
	}
	
	private void showSettings() {
		Intent intent = new Intent();
		intent.setClass(InstallGuideActivity.this, MazecPreferenceActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing settings screen instead of stacking a
		// new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	public void initialLanguagesInstalled() {
    	LangResouceManager resourceManager = LangResouceManager.getInstance(this);
    	// The buttons are enabled as soon as one available language supports user words; if none
    	// does, they stay disabled.
    	for (String maybeInstalled : resourceManager.getAvailableLanguages(true, true)) {
    		if (MazecConfig.isUserWordAvailable(maybeInstalled)) {
    			mBtnImportFromBeta.setEnabled(true);
    			mBtnImportFromTrial.setEnabled(true);
            	mBtnImportFrom7notes.setEnabled(true);
    			break;
    		}
    	}
    	// 一度インストール状態が取れたら今後は監視しない
    	resourceManager.removeListener(this);
	}
	
}
