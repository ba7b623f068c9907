package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.util.JSONUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The information of the dictionary server: sysinfo.json on the server named by the preference
 * "cdn_server_host" (BuildConfig.CDN_SERVER_HOST by default), fetched in the background. The
 * last information fetched is kept while the next fetch runs.
 */
public class NtSysInfoManager {
	public static final String PREF_KEY_SERVER_HOST = "cdn_server_host";

	public static final int STATE_FETCHING = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_FAILED = 3;

	private static volatile int sState = STATE_READY;
	private static volatile Map<String, Object> sInfo;

	public static synchronized void updateStateAsync(Context context) {
		if (sState == STATE_FETCHING) return;
		sState = STATE_FETCHING;
		final String host = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_KEY_SERVER_HOST, BuildConfig.CDN_SERVER_HOST);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(new URL(host), "sysinfo.json").openConnection();
					c.setConnectTimeout(10000);
					c.setReadTimeout(10000);
					InputStream in = c.getInputStream();
					try {
						sInfo = LbInAppPurchaseUtils.createMapFromJson(JSONUtil.load(in));
					} finally {
						in.close();
					}
					sState = STATE_READY;
				} catch (Exception e) {
					CmLog.error(e, "[NtSysInfoManager]cannot read the server information");
					sState = STATE_FAILED;
				}
			}
		}).start();
	}

	/**
	 * @return STATE_FETCHING while fetching, STATE_FAILED when the last fetch failed
	 */
	public static int GetState() {
		return sState;
	}

	/**
	 * @return the entry of the last information fetched, or null
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> GetDictionaryData(String key) {
		Map<String, Object> info = sInfo;
		return info != null ? (Map<String, Object>) info.get(key) : null;
	}
}
