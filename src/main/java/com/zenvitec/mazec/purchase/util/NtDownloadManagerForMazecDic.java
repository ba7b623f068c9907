/*
 * Works out which dictionaries the purchased add-ons entitle the user to, compares the installed
 * versions with the dictionary table obtained through NtSysInfoManager, and offers to download any
 * that are missing or newer. The three dictionaryUpdateCheck entry points feed
 * performDownloadTaskInBackground. It either reuses the language-to-URL map cached in
 * SharedPreferences (startup only, within a day of the last check) or rebuilds it in
 * checkUpdateAsync, then shows a no-update, offline or download-choice dialog and posts a download
 * task to the UI thread. SharedPreferences holds the shared state: a formatted last-check
 * timestamp plus one "UpdateDic:"-prefixed URL per language, written together by saveUpdateInfo.
 * Results reach the caller through OnFinishedListener.onFinish: false after no-update or offline
 * notices, and true when the download prompt ends without a download, while a started task is
 * handed the listener itself.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.LangResouceManager.VersionInfo;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 辞書ダウンロード管理クラス
 *
 */
public class NtDownloadManagerForMazecDic {

	/** ダウンロード完了通知ハンドラ */
	public interface OnFinishedListener {
		/**
		 * 辞書ダウンロード完了通知
		 * @param isInterrupted true:ダウンロード処理を中断した
		 */
		void onFinish(boolean isInterrupted);
	}

	/**
	 * サーバから取得した辞書update情報の保存時に使用するキー名
	 */
	private final static String UPDATE_DIC_PREF_KEY_PREFIX = "UpdateDic:";

	/**	updateチェックを実行した日付 */
	private final static String UPDATE_CHECK_PREF_DATE_KEY = "UpdateCheckedDate";
	
	/** 更新チェックをする間隔（前回チェックより１日） */
	private final static long UPDATE_CHECK_INTERVAL = (1000L * 60 * 60 * 24);

	/** DateFormat */
	private final static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss Z";

	/** Activity */
	Context m_context = null;
	
	/**
	 * コンストラクタ
	 * @param context Activity
	 */
	public NtDownloadManagerForMazecDic(Context context) {
		m_context = context;
	}

	/**
	 * Contextを取得する
	 * @return context Activityがない場合は、TaskManagerから取得する
	 */
	public Context getContext(){
		// With a null m_context every call asks CmTaskManager again, so the fallback follows
		// whichever activity is current at that moment.
		return m_context != null ? m_context : CmTaskManager.getInstance().getActivity();
	}

	/**
	 * 起動時にアップデートをチェックする
	 * @param finishedListener
	 */
	public void dictionaryUpdateCheckOnStartup(OnFinishedListener finishedListener) {
		// Startup path: fromService lets a check made less than 86,400,000 ms ago reuse the cached
		// map, and both false flags suppress the no-update and offline notices.
		performDownloadTaskInBackground(finishedListener, false, false, true);
	}

	/**
	 *  アドオンストアからの購入操作の処理終了時に呼ばれる
	 *
	 * @param finishedListener
	 */
	public void dictionaryUpdateCheckOnPurchaseOperation(OnFinishedListener finishedListener) {
		// Purchase path: always queries afresh and shows the offline notice when there is no
		// network, but reports no update silently because isCallFromSettings is false.
		performDownloadTaskInBackground(finishedListener, true, false, false);
	}

	/**
	 * 設定＞アドオンストア＞辞書ダウンロードのユーザー操作から呼ばれる.
	 * @param finishedListener OnFinishedListener
	 */
	public void dictionaryUpdateCheckOnUserOperation(OnFinishedListener finishedListener) {
		// Settings path: both the offline and the no-update notices are shown as dialogs before
		// the listener is called.
		performDownloadTaskInBackground(finishedListener, true, true, false);
	}

	/**
	 * ダウンロードタスクを生成し、ダウンロードする
	 * @param finishedListener リスナー
	 * @param isCallFromClickDownload true:ユーザー操作から呼ばれた
	 * @param isCallFromSettings true:設定画面から呼ばれた
	 * @param fromService true:前回のチェックから間隔が経過していなければ保存済みのアップデート情報を使う
	 */
	public void performDownloadTaskInBackground(OnFinishedListener finishedListener, boolean isCallFromClickDownload, 
			boolean isCallFromSettings, boolean fromService) {

		// updateチェック
		LinkedHashMap<String, String> updateDic;
		// Only the startup path may skip the query; with no stored timestamp or an unparsable one,
		// shouldUpdateCheck returns true.
		if (fromService && !shouldUpdateCheck(getContext())) {
			// The cached map is never null, at worst empty, which leads to the no-update branch.
			updateDic = getUpdateInfoFromPreference(getContext());
		}else{
			// Returns null only after it has notified the listener itself or gone through
			// showOfflineMsg; the overload below then stops without another callback.
			updateDic = checkUpdateAsync(getContext(), isCallFromClickDownload, finishedListener);
		}

		performDownloadTaskInBackground(finishedListener, updateDic, isCallFromClickDownload, isCallFromSettings);
	}

	/**
	 * ダウンロードタスクを生成し、ダウンロードする
	 * @param finishedListener リスナー
	 * @param updateDic アップデート対象の言語とURL
	 * @param isCallFromClickDownload true:ユーザー操作から呼ばれた
	 * @param isCallFromSettings true:設定画面から呼ばれた
	 */
	private void performDownloadTaskInBackground(final OnFinishedListener finishedListener, final LinkedHashMap<String, String> updateDic,
			final boolean isCallFromClickDownload, final boolean isCallFromSettings) {
		if (updateDic == null) return;

		// ダウンロード対象,アップデート対象なし
		if (updateDic.size() == 0) {
			// An empty map means no entitled dictionary needs anything; the callback passes false
			// whether or not a dialog appears.
			showNoUpdateMsg(getContext(), isCallFromClickDownload, isCallFromSettings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (finishedListener != null) finishedListener.onFinish(false);
				}
			});
			return;
		}

		// アップデート対象あり
		boolean isDownload = updateDic.size() > 0;

		// True only when every language in the map already has a local dictionary: a map of ja and
		// fr with only ja installed gives false, so download wording is used.
		boolean isUpdate = isUpdate(getContext(), updateDic);
						
		// Checked after the map exists, so a cached startup map still meets this check; without a
		// user click the offline branch just reports false.
		if (!LbInAppPurchaseUtils.isNetworkAvailable(getContext())) {
			showOfflineMsg(getContext(), isCallFromClickDownload, isDownload, isUpdate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (finishedListener != null) finishedListener.onFinish(false);
				}
			});

		}else{
			// 「ダウンロードしますか」
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				// Download starts on BUTTON_NEGATIVE when an activity is registered and on
				// BUTTON_POSITIVE on Kindle, matching the label order each host receives in
				// showDownloadSelectDialog. Any other button, including the 0 sent on cancel,
				// leaves isClick false.
				public void onClick(final DialogInterface dialog, final int button) {
					boolean isClick = false;
					// Looked up again at click time rather than reused from when the dialog was
					// built.
					if (CmTaskManager.getInstance().getActivity() != null) {
						switch (button){
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_POSITIVE:
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								isClick = true;
								// The task takes finishedListener and reports completion itself,
								// so isClick is set and the onFinish(true) at the end of this
								// listener is skipped.
								final NtDownloadBackgroundTaskForMazecDic dlTask = new NtDownloadBackgroundTaskForMazecDic(getContext(), updateDic, isUpdate, isCallFromClickDownload, finishedListener);
								try {
									CmTaskManager.getInstance().runOnUIThread(new Runnable() {
										public void run() {
											dlTask.execute();
										}
									});
								} catch (Exception e) {
									CmLog.error("[NtDownloadManagerForMazecDic]error occurred in download dictinary: %s", e.toString());
								}
								break;
						}

					}else if (LbInAppPurchaseUtils.isKindle()) {
						switch (button){
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
								break;
							case DialogInterface.BUTTON_POSITIVE:
								isClick = true;
								// Kindle counterpart, built with the same map, wording flag and
								// listener.
								final NtDownloadBackgroundTaskForMazecDicKindle dlTask = new NtDownloadBackgroundTaskForMazecDicKindle(getContext(), updateDic, isUpdate, isCallFromClickDownload, finishedListener);
								try {
									CmTaskManager.getInstance().runOnUIThread(new Runnable() {
										public void run() {
											dlTask.execute();
										}
									});
								} catch (Exception e) {
									CmLog.error("[NtDownloadManagerForMazecDicKindle]error occurred in download dictinary: %s", e.toString());
								}
								break;
						}
					}

					// Reports true for 'later', for cancel, or for a click with no host: the
					// no-host fallback sends BUTTON_POSITIVE, which matches neither branch when
					// there is no activity and no Kindle.
					if (!isClick && finishedListener != null) finishedListener.onFinish(true);
				}
			};
			// The dialog is posted to the UI thread, so this returns before the user answers.
			showDownloadSelectDialog(getContext(), isUpdate, onClickListener);
		}
	}

	/**
	 * アップデート情報を取得する
	 * 前回の取得から一定間隔が経過していなければ再取得しない
	 * @param context Activity
	 */
	public static void loadUpdateInfo(Context context) {
		// With no listener the result survives only in the preferences written by saveUpdateInfo.
		loadUpdateInfo(context, false);
	}

	/**
	 * アップデート情報を取得する
	 * @param context Activity
	 * @param isForced true:前回の取得から一定間隔が経過していなくても再取得する
	 */
	public static void loadUpdateInfo(Context context, boolean isForced) {
		// isForced skips the one-day throttle; the returned map is discarded.
		if(shouldUpdateCheck(context) || isForced) checkUpdateAsync(context, false, null);
	}

	/**
	 * 前回の辞書チェック日付から規定日以上経過しているかチェックする
	 * @param context
	 * @return
	 */
	public static boolean shouldUpdateCheck(Context context) {
		SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);
		String lastCheckedDateStr = pref.getString(UPDATE_CHECK_PREF_DATE_KEY, null);

		boolean shouldUpdateCheck = true;
		if (lastCheckedDateStr != null) {
			// Locale.US keeps parsing independent of the device language, and the Z offset lets a
			// saved time be compared correctly after a time-zone change.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			// An unparsable value keeps the default true, so the check runs.
			try {
				Date date = sdf.parse(lastCheckedDateStr);
				// Elapsed milliseconds against 86,400,000: saved at 10:00 yesterday and now 09:59
				// gives 86,340,000, so no check; a clock moved backwards gives a negative
				// difference and also no check.
				shouldUpdateCheck = (new Date().getTime() - date.getTime()) >= UPDATE_CHECK_INTERVAL;
			} catch (ParseException e) {
				// do nothing
			}
		}
		return shouldUpdateCheck;
	}
	
	/**
	 * 前回の辞書チェック日付をクリアする
	 * @param context
	 */
	public static void clearUpdateCheckFlag(Context context) {
		SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);
		String lastCheckedDateStr = pref.getString(UPDATE_CHECK_PREF_DATE_KEY, null);
		// Without the timestamp the next shouldUpdateCheck returns true; the UpdateDic entries
		// themselves are kept.
		if (lastCheckedDateStr != null) {
			Editor editor = pref.edit();
			editor.remove(UPDATE_CHECK_PREF_DATE_KEY);
			editor.commit();
		}
	}
	
	
	/**
	 * アップデート情報を取得する
	 * @param context コンテキスト
	 * @param finishedListener ダウンロード完了通知ハンドラ
	 * @return アップデート可能言語とURL
	 */
	public static LinkedHashMap<String, String> getUpdateInfo(Context context, OnFinishedListener finishedListener) {
		// The query branch can block and can return null; the cached branch never returns null.
		return !shouldUpdateCheck(context) ? 
				// 前回のアップデートチェックから一定間隔（１日）が経過していなければ、プリファランスに前回保存した一覧を使う.
				getUpdateInfoFromPreference(context) :
				checkUpdateAsync(context, false, finishedListener);
	}

	/**
	 * アップデート対象の辞書がすべてローカルで利用可能か調べる
	 *
	 * @param context コンテキスト
	 * @param updateDic アップデート可能辞書
	 * @return true:アップデート辞書ダイアログ表示、false:ダウンロード辞書ダイアログ表示
	 */
	private static boolean isUpdate(Context context, LinkedHashMap<String, String> updateDic) {
		// An empty map would give true, but the only caller reaches here with at least one entry.
		List<String> downloadedList = LangResouceManager.getInstance(context).getAvailableLanguages(false, true);

		for (Entry<String, String> entrySet : updateDic.entrySet()) {
			if (!downloadedList.contains(entrySet.getKey())) return false;
		}

		return true;
	}

	/**
	 * アップデート情報を問い合わせる
	 * @param context コンテキスト
	 * @param isCallFromClickDownload true:ユーザー操作から呼ばれた
	 * @param finishedListener ダウンロード完了通知ハンドラ
	 * @return アップデート情報を返す (取得できなかった場合はnullを返す)
	 */
	private static LinkedHashMap<String, String> checkUpdateAsync(Context context, boolean isCallFromClickDownload, final OnFinishedListener finishedListener) {
		/** 取得対象言語リスト */
		ArrayList<String> enableLanguages = new ArrayList<String>();

		CmLog.debug("NtDownloadManagerForMazecDic#checkUpdateAsync");
		// 購入済みのアドオンから対象言語を決める
		if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL)) {
			// The all-languages product enables these thirteen locales, both Chinese scripts
			// included.
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ja));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.en));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.fr));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.de));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.it));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHans));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHant));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ko));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.es));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ru));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pt));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.nl));
			enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pl));
		} else {
			// Japanese needs its own product only on Kindle; elsewhere it is always a candidate.
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA) ||
					!LbInAppPurchaseUtils.isKindle()) {
				//	Kindle以外では日本語は常に対象
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ja));
			}
			if (!LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN)) {
				LbInAppPurchaseUtils.isKindle();
			} else {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.en));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR)) {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.fr));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE)) {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.de));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT)) {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.it));
			}
			// One Chinese product enables both the simplified and the traditional dictionaries.
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH)) {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHans));
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHant));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO)) {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ko));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES)) {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.es));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU)) {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ru));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT)) {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pt));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL)) {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.nl));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL)) {
				enableLanguages.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pl));
			}
		}

		// addOnIdを何も持っていないとき
		if (enableLanguages.size() == 0) {
			// Nothing to check: false is reported and saveUpdateInfo is not reached, so no
			// timestamp is written for this attempt.
			if (finishedListener != null) finishedListener.onFinish(false);
			return null;
		}

		LangResouceManager langManager = LangResouceManager.getInstance(context);

		/** 現在利用可能な辞書の一覧*/
		List<String> currentLocalesList = langManager.getAvailableLanguages(false, true);

		Map<String, VersionInfo> localeVersionMap = new LinkedHashMap<String, VersionInfo>();
		/** 対象言語の辞書がすべてローカルで利用可能かどうか */
		boolean isSucceededGetPlist = true;
		for (String str : enableLanguages) {
			// Versions are read only for installed dictionaries; a candidate that is not installed
			// clears isSucceededGetPlist, which makes this method wait for server state below.
			if (currentLocalesList.contains(str)) {
				try {
					// A failing or null version leaves no entry, which later forces an update for
					// that language.
					VersionInfo info = langManager.getVersion(str);
					if(info != null) {
						localeVersionMap.put(str, info);
					}
				} catch (Exception e) {
					CmLog.error(e, "[NtDownloadManagerForMazecDic]performDownloadTaskInBackground");
				}
			} else {
				isSucceededGetPlist = false;
			}
		}

		// The refresh starts every time but is waited on only when some candidate is missing
		// locally.
		NtSysInfoManager.updateStateAsync(context);

		if(!isSucceededGetPlist) {
			// 辞書情報の取得が終わるまで待つ
			while(NtSysInfoManager.GetState() == 0){
				// Polls every 500 ms while GetState returns 0, blocking the calling thread; a
				// result of 3 ends in the offline notice.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}

			if(NtSysInfoManager.GetState() == 3){
				// isSucceededGetPlist, false here, fills the isUpdate parameter, so the download
				// title is used; returning null skips saveUpdateInfo and the timestamp.
				showOfflineMsg(context, isCallFromClickDownload, true, isSucceededGetPlist, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						if (finishedListener != null) finishedListener.onFinish(false);
					}
				});
				return null;
			}
		}

		/**
		 * 対応言語オブジェクト
		 * 		Map<言語, Map<バージョン, Map<"Vlang-mi" / "url", 値>>>
		 */
		Map<String, Object> supportDicObj = NtSysInfoManager.GetDictionaryData("mazec.dic");
		// With no table to compare against, false is reported and nothing is saved.
		if (supportDicObj == null) {
			if (finishedListener != null) finishedListener.onFinish(false);
			return null;
		}

		/** アップデート対象言語とURL */
		LinkedHashMap<String, String> updateLangMap = new LinkedHashMap<String, String>();
		for (String country : enableLanguages) {

			LangResouceManager.SupportedVersionInfo supportedInfo;
			try {
				supportedInfo = langManager.getSupportedVersion(country);
				// Languages with no supported range, or whose lookup throws, are left out of the
				// result.
				if (supportedInfo == null) continue;
			} catch (Exception e) {
				// サポートしていない言語
				CmLog.error(e, "[NtDownloadManagerForMazecDic]performDownloadTaskInBackground");
				continue;
			}

			/** 対応言語オブジェクトから、現在の言語の場所情報 */
			Object localeObj = supportDicObj.get(country);
			// A language that the server doesn't list is skipped too.
			if (localeObj == null) continue;
			Map<String, Object> versionObj = null;
			// Searches down from the newest supported major for one the server lists: with range 3
			// to 5 and server keys "4" and "3", "5" misses and version stops at 4; if none match,
			// versionObj stays null and the language is skipped.
			int version = supportedInfo.mVerMax;
			for (; version>=supportedInfo.mVerMin; version--) {
				// The casts rely on the nested-map layout described above; another shape throws
				// ClassCastException out of this method.
				versionObj = (Map<String, Object>)((Map<String, Object>)localeObj).get(Integer.toString(version));
				if(versionObj != null){
					break;
				}
			}
			if (versionObj != null) {
				// ここではversionObjにバージョン情報が入っている状態

				boolean isRequiredUpdate = false;
				// No local version entry means the dictionary is not installed or unreadable; both
				// cases are queued for download.
				VersionInfo verInfo = localeVersionMap.get(country);
				if (verInfo != null) {
					int dicVersion = verInfo.mVerMajor;
					int dicInnerVersion = verInfo.mVerMinor;

					// Only a newer server major triggers an update; a local major above the chosen
					// server version, such as local 5 against server 4, does not.
					if(version > dicVersion) {
						// 現在の辞書バージョンよりも新しいバージョンの辞書があるとき
						isRequiredUpdate = true;
						CmLog.debug("[%s]need update. major version : local=%d, server=%d" ,country, dicVersion, version);
					}else if(version == dicVersion) {
						// 同じメジャーバージョンの場合、マイナーバージョンで比較
						String targetInnerVer = (String)versionObj.get("Vlang-mi");
						// Equal majors compare "Vlang-mi" as an int with the local minor: local
						// 4.2 against server "3" updates, against "2" does not; a missing or
						// non-numeric value fails to parse and counts as needing an update.
						try{
							int nTargetInnerVer = Integer.parseInt(targetInnerVer);
							if(nTargetInnerVer > dicInnerVersion ){
								// 辞書のマイナーバージョンがサーバー側が新しいとき
								isRequiredUpdate = true;
								CmLog.debug("[%s]need update. minor version : local=%d, server=%s" ,country, dicInnerVersion, targetInnerVer);
							}
						}catch (Exception ex) {
							CmLog.error(ex, "[NtDownloadManagerForMazecDic]performDownloadTaskInBackground");
							isRequiredUpdate = true;
						}
					}
				}else{
					// 同名の辞書がローカルにない場合
					isRequiredUpdate = true;
				}

				if (isRequiredUpdate) {
					// 辞書名、URLセット
					String fileUrl = (String)versionObj.get("url");
					// Map order follows enableLanguages, which is the order the download task
					// receives.
					updateLangMap.put(country, fileUrl);
				}
			}
		}

		// Saved even when empty, stamping the check time; within the next day the startup path
		// then reads an empty cache and reports no update without querying.
		saveUpdateInfo(updateLangMap, context);
		return updateLangMap;
	}

	/**
	 * アップデート情報をSharedPreferencesに保存する
	 * @param updateLangMap アップデート情報
	 * @param context コンテキスト
	 */
	private static void saveUpdateInfo(Map<String, String> updateLangMap, Context context) {
		try{
			SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);
			Editor editor = pref.edit();

			// 前回のupdateチェックした日付をセット
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			// Same pattern and locale that shouldUpdateCheck parses with, so the two must stay in
			// step.
			String dateStr = sdf.format(new Date());
			editor.putString(UPDATE_CHECK_PREF_DATE_KEY, dateStr);

			// 「UpdateDic:」を先頭につけたキーが存在した場合は削除する
			Map<String, ?> keys = pref.getAll();
			// Drops every prefixed key from earlier checks so languages that no longer need an
			// update do not linger.
			for(Entry<String, ?> entry : keys.entrySet()) {
				if(entry.getKey().startsWith(UPDATE_DIC_PREF_KEY_PREFIX)) {
					editor.remove(entry.getKey());
				}
			}

			// 言語ごとにURLを保存
			for (Entry<String, String> entry : updateLangMap.entrySet()) {
				String country = entry.getKey();
				String url = entry.getValue();
				// The key is the prefix followed by the language string.
				editor.putString(UPDATE_DIC_PREF_KEY_PREFIX + country, url);
			}
			// commit writes synchronously; an exception before it is only logged and nothing from
			// this call is saved.
			editor.commit();
		} catch(Exception e) {
			CmLog.error(e);
		}
	}

	/**
	 * 前回保存したアップデート情報を取得する
	 * @return 前回保存したアップデート情報
	 */
	private static LinkedHashMap<String, String> getUpdateInfoFromPreference(Context context) {
		LinkedHashMap<String, String> updateLangMap = new LinkedHashMap<String, String>();
		try{
			SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);
			Map<String, ?> keys = pref.getAll();
			for (Entry<String, ?> entry : keys.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith(UPDATE_DIC_PREF_KEY_PREFIX)) {
					// Strips the prefix to recover the language; order is whatever getAll iterates
					// in, not the saved order.
					updateLangMap.put(key.substring(UPDATE_DIC_PREF_KEY_PREFIX.length()), (String)entry.getValue());
				}
			}
		} catch(Exception e) {
			// On error the entries read so far are returned, never null.
			CmLog.error(e);
		}

		return updateLangMap;
	}

	/**
	 * アップデートがない旨をダイアログ表示する
	 * 設定画面からの呼び出しであればダイアログを表示し、それ以外であれば
	 * 表示しない。(onOfflineDialogListenerは直ちにcallbackされる）
	 * @param context 利用するコンテキスト
	 * @param isCallFromClickDownload true:ユーザー操作から呼ばれた
	 * @param isCallFromSettings true:ダイアログを表示する,false:ダイアログ類を表示しない
	 */
	private static void showNoUpdateMsg(Context context,
			boolean isCallFromClickDownload, boolean isCallFromSettings,
			final OnClickListener onOfflineDialogListener) {

		// Outside settings no dialog appears and the listener is called at once with a null dialog
		// and button 0.
		if(!isCallFromSettings){
			if (onOfflineDialogListener != null) onOfflineDialogListener.onClick(null, 0);
		}else{
			final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
			final String title = context.getResources().getString(RHelper.getResource("string.dic_update_title"));
			final String message = context.getResources().getString(RHelper.getResource("string.dic_noupdate_msg"));
			try {
				// Prefers the registered activity, then the Kindle store dialog, and otherwise
				// calls the listener directly.
				if (activity != null) {
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						public void run() {
							LbInAppPurchaseUtils.confirmDialog(activity, message, title, onOfflineDialogListener);
						}
					});
					
				} else if(LbInAppPurchaseUtils.isKindle()){
					AddonStoreUtil.showConfirmMsg(message, title, onOfflineDialogListener);
				} else {
					if (onOfflineDialogListener != null) onOfflineDialogListener.onClick(null, 0);
				}
			} catch (Exception e) {
				CmLog.error(e);
			}
		}
	}

	/**
	 * オフラインダイアログを表示する
	 *
	 * ユーザー操作からの呼び出しであればダイアログを表示し、それ以外であれば
	 * 表示しない。(onOfflineDialogListenerは直ちにcallbackされる）
	 * @param context 利用するコンテキスト
	 * @param isCallFromClickDownload true:ダイアログを表示する,false:ダイアログ類を表示しない
	 * @param isSucceededGetPlist 未使用
	 * @param isUpdate true:アップデートのタイトル、false:ダウンロードのタイトル
	 */
	private static void showOfflineMsg(Context context,
			boolean isCallFromClickDownload, boolean isSucceededGetPlist, boolean isUpdate,
			final OnClickListener onOfflineDialogListener) {

		// Without a user click no dialog appears and the listener runs immediately.
		if(!isCallFromClickDownload){
			if (onOfflineDialogListener != null) onOfflineDialogListener.onClick(null, 0);
		}else{

			final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
			try {
				final int titleId =  getDialogTitle(isUpdate);
				if (activity != null) {
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						public void run() {
							LbInAppPurchaseUtils.showOfflineMsg(activity, titleId, onOfflineDialogListener);
						}
					});
				} else if (LbInAppPurchaseUtils.isKindle()) {
					// On Kindle the title and message ids are resolved to text here.
					String title = context.getResources().getString(titleId);
					String message = context.getResources().getString(RHelper.getResource("string.purchase_dialog_msg_offline"));
					AddonStoreUtil.showConfirmMsg(message, title, onOfflineDialogListener);
				} else {
					if (onOfflineDialogListener != null) onOfflineDialogListener.onClick(null, 0);
				}
			} catch (Exception e) {
				CmLog.error(e);
			}
		}
	}

	/**
	 * 確認ダイアログを表示する
	 * @param errorMsg メッセージ文字列
	 * @param isUpdate true:アップデート確認ダイアログ、false:ダウンロード確認ダイアログ
	 * @param finishedListener 終了ハンドラ
	 */
	public static void showConfirmMsg(Context context, final String errorMsg, boolean isUpdate, final OnFinishedListener finishedListener) {
		// The activity is captured before posting; the host is chosen later on the UI thread.
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		final String title = context.getString(getDialogTitle(isUpdate));
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Any button, and the no-host fallback below, reports true to the caller.
				if (finishedListener != null) finishedListener.onFinish(true);
			}
		};

		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				public void run() {
					if (activity != null) {
						LbInAppPurchaseUtils.confirmDialog(activity, errorMsg, title, onClickListener);
					} else if (LbInAppPurchaseUtils.isKindle()) {
						AddonStoreUtil.showConfirmMsg(errorMsg, title, onClickListener);
					} else {
						if (finishedListener != null) finishedListener.onFinish(true);
					}
				}
			});

		} catch (Exception e) {
			CmLog.error(e);
		}
	}

	/**
	 * ダウンロード方法選択ダイアログを表示する。
	 * @param listener タッチイベントハンドラ
	 * @param isUpdate true:アップデートする false:新規ダウンロードする
	 */
	public static void showDownloadSelectDialog(final Context context, boolean isUpdate,
			final DialogInterface.OnClickListener listener) {
		// A cancel becomes a click with button 0, which the download listener treats as declining.
		final DialogInterface.OnCancelListener onCancelListener =  new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (listener != null) listener.onClick(null, 0);
			}
		};

		final String title = context.getString(getDialogTitle(isUpdate));
		final String msg = context.getString(getDownloadStartMessage(isUpdate));
		// The labels go in opposite orders to the two helpers: cancel then download for
		// selectDialog, download then cancel for AddonStoreUtil.selectDialog.
		final String download = context.getString(RHelper.getResource("string.dic_download_msg"));
		final String cancel = context.getString(RHelper.getResource("string.dic_download_later_msg"));

		/** Activity */
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				public void run() {
					if (activity != null) {
						LbInAppPurchaseUtils.selectDialog(activity, msg, title,
								cancel, download, listener, onCancelListener, true);
					} else if (LbInAppPurchaseUtils.isKindle()) {
						// Only BUTTON_POSITIVE reaches the listener; any other button goes through
						// onCancelListener as button 0.
						OnClickListener onClickListener = new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									listener.onClick(dialog, which);
								} else {
									onCancelListener.onCancel(dialog);
								}
							}
					    };
						AddonStoreUtil.selectDialog(msg, title, download, cancel, onClickListener, true);
					} else {
						// With no host the prompt is skipped and BUTTON_POSITIVE is sent straight
						// to the listener.
						if (listener != null) listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
					}

					// ダイアログを表示したら、表示日時を保存
					String nowFormatted = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
					// Runs in all three branches, even when nothing was shown, and uses its own
					// key, separate from the timestamp that shouldUpdateCheck reads.
					LbInAppPurchaseUtils.getSharedPreferences(context).edit().putString("last_update_query_date", nowFormatted).commit();
				}
			});

		} catch (Exception e) {
			CmLog.error(e);
		}
	}

	/**
	 * 確認ダイアログタイトルを取得する
	 * @param isUpdate true:アップデート
	 * @return タイトル文字列ID
	 */
	static public int getDialogTitle(boolean isUpdate) {
		// Shared by the offline, confirm and select dialogs so one isUpdate value gives one title.
		return RHelper.getResource(isUpdate ? "string.dic_update_title" : "string.dic_download_title");
	}

	/**
	 * ダウンロード開始メッセージを取得する
	 * @param isUpdate true:アップデート
	 * @return メッセージ文字列ID
	 */
	static public int getDownloadStartMessage(boolean isUpdate) {
		// Pairs with getDialogTitle so title and body follow the same isUpdate.
		return RHelper.getResource(isUpdate ? "string.dic_update_start_msg" : "string.dic_download_start_msg");

	}

}
