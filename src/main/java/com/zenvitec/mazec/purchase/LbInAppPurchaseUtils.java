/*
 * Static helpers for in-app purchase. Purchase state is a boolean flag per product ID in the
 * default shared preferences: purchasedProduct sets it, and isPurchaseProductActually also
 * requires PurchaseManager to call the product active. URLs are the base address plus a query of
 * percent-encoded locale, time zone and device values from postParameter. Message methods show
 * OK-only or two-button dialogs as UiAlertDialog fragments, with listeners wrapped so only the
 * first click passes. The rest converts between org.json and Java maps and lists, reverses a
 * character shift, and maps locale names to labels.
 */
package com.zenvitec.mazec.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.util.CmLog;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtLocaleUtils;
import com.zenvitec.mazec.purchase.util.UiAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LbInAppPurchaseUtils {

	/**
	 * ネットワーク接続状態を取得する.
	 * @param context コンテキスト
	 * @return ネットワークに接続されていればtrue
	 */
	static public boolean isNetworkAvailable(Context context) {
		
		// A null context counts as offline instead of throwing.
		if(context == null){
			return false;
		}
		
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which is also reported as
		// offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null) {
			return info.isConnected();
		} else {
			return false;
		}
	}
	
	/**
	 * 有料mazecが購入されているかどうかを判断する
	 * @param context コンテキスト
	 * @return 有料mazecが１つでも購入されていればtrue
	 */
	public static boolean isPurchasedAnyMazec(Context context){
		// Stops at the first purchased ID, so the order of FUNCTION_MAZEC2_PRODUCT_IDS affects
		// only how many lookups run, not the result.
		for(int i=0 ; i<LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS.length ; i++){
			if(isPurchaseProduct(context, LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS[i])){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 指定商品が購入済かどうかを判断する
	 * @param context コンテキスト
	 * @param productID 商品ID
	 * @return 該当商品を購入済みの場合はtrue。未購入の場合はfalse
	 */
	public static boolean isPurchaseProduct(Context context,String productID){
		if(productID==null){
			return false;
		}
		// The result is exactly that of isPurchaseProductActually; this method adds nothing beyond
		// the null check above.
		if(isPurchaseProductActually(context, productID)){
			return true;
		}
		return false;
	}
	
	/**
	 * A product counts as purchased only if both gates pass: the stored flag that purchasedProduct
	 * writes, and PurchaseManager.isActiveProduct. A stored flag alone is not enough.
	 */
	public static boolean isPurchaseProductActually(Context context,String productID){
		if(productID==null){
			return false;
		}
		
		//購入済みならtrue
		SharedPreferences pref = getSharedPreferences(context);
		if(pref==null){
			return false;
		}
		
		// The key is "PurchaseProduct:" followed by the full product ID and must match what
		// purchasedProduct writes; a missing key reads as false.
		if(!pref.getBoolean("PurchaseProduct:"+productID,false)){
			return false;
		}

		//購入されていたとしてもiapによって購入権ありのものだけtrueとする
		if(!PurchaseManager.getInstance().isActiveProduct(context, productID)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * mazecのプロダクトかどうかを判断する
	 * @param productID 商品ID
	 * @return mazecのプロダクトの場合はtrue。違う場合はfalse
	 */
	public static boolean isMazecProduct(String productID){
		if(productID==null){
			return false;
		}
		for(int i=0 ; i<LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS.length ; i++){
			// Exact, case-sensitive match against the full ID, including the bundle-ID prefix; a
			// bare suffix such as ".mazecrecognition.ja" does not match.
			if(LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS[i].equals(productID)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 指定商品を購入済みにする
	 * @param context コンテキスト
	 * @param productID 商品ID
	 */
	public static void purchasedProduct(Context context,String productID){
		if(productID==null){
			return;
		}
		SharedPreferences pref = getSharedPreferences(context);
		if(pref==null){
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		// Uses the same key format that isPurchaseProductActually reads; writing it again for a
		// product already bought just keeps it true.
		editor.putBoolean("PurchaseProduct:"+productID, true);
		// commit writes to disk before returning, rather than in the background as apply would, so
		// the flag survives a process exit right after this call.
		editor.commit();
	}
	
	/**
	 * 現在の言語の設定値を示す文字列を返す
	 * @return 現在の言語の設定値を示す文字列
	 */
	public static String systemPreferredLanguageString(){
		// Reads the JVM default locale, e.g. "ja" for Japanese; unlike systemCurrentLocaleString,
		// it does not look at any Context's configuration.
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * 現在の地域の言語の設定値を示す文字列を返す
	 * @return 現在の地域の言語の設定値を示す文字列
	 */
	public static String systemCurrentLocaleString(Context resource){
		if(resource==null){
			return null;
		}
		
		// Uses the locale in the resources' configuration, which can differ from
		// Locale.getDefault() if the app's configuration was changed.
		Locale locale = resource.getResources().getConfiguration().locale;
		return locale.getLanguage();
	}
	
	/**
	 * 現在のタイムゾーンを表す文字列を返す。
	 * @return 現在のタイムゾーンを表す文字列
	 */
	public static String systemTimeZone(){
		TimeZone tz = TimeZone.getDefault();
		// The ID is an identifier such as "Asia/Tokyo", which postParameter sends encoded as
		// "Asia%2FTokyo".
		return tz.getID();
	}
	
	/**
	 * 引数のソースよりURLを生成します。
	 * @param src 拡張ソース
	 * @return 引数のソースを付加したURL
	 */
	static public String baseURL(String src) {
		// Plain concatenation, so src must bring its own separator; the base address already ends
		// in a slash.
		return baseURL()+src;
	}
	
	/**
	 * URLを生成します。
	 * @return URL
	 */
	static public String baseURL() {
		return "https://purchase-server.example/";
	}
	
	/**
	 * URLを生成します。
	 * @param src 拡張ソース
	 * @return URL
	 */
	static public String storeURL(String src) {
		// For example, storeURL("/Login") yields the base address followed by "store/Login".
		return baseURL("store")+src;
	}
	
	/**
	 * ログイン用のURLを生成します。
	 * @param activity アクティビティ
	 * @return ログイン用のURL
	 */
	static public String loginURL(Activity activity) {
		// The query starts with "?id=guest&pass=", and postParameter's string begins with "&", so
		// its values join the same query.
		String url = storeURL("/Login") + "?id=guest&pass=" + LbInAppPurchaseUtils.encodeURIComponent("") + LbInAppPurchaseUtils.postParameter(activity);
		return url;
	}
	
	/**
	 * 引数のソースよりURLを生成します。
	 * @param src 拡張ソース
	 * @return 引数のソースを付加したURL
	 */
	static public String purchaseURL(String src) {
		return baseURL("/mmjeditor2")+src;
	}
	
	/**
	 * URLに付加する端末情報のパラメータ文字列を生成します。
	 * @param activity アクティビティ
	 * @return パラメータ文字列
	 */
	static public String postParameter(Activity activity) {
		Display disp = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		
		Point point = new Point();
		
		// Each of the eleven values is percent-encoded before insertion. For example, the space in
		// the device field "BRAND PRODUCT" is sent as "%20", and the slash in a time zone such as
		// "Asia/Tokyo" as "%2F".
		String parameters=String.format("&product=%s&version=%s&clientLocale=%s&osLocale1=%s&osLocale2=%s&timezone=%s&os=%s&osVersion=%s&device=%s&network=%s&resolution=%s",
		LbInAppPurchaseUtils.encodeURIComponent("Android-Mazec-J-T"),
	    LbInAppPurchaseUtils.encodeURIComponent(LbInAppPurchaseUtils.getProductVersion(activity)),
	    LbInAppPurchaseUtils.encodeURIComponent(NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale())),
	    LbInAppPurchaseUtils.encodeURIComponent(LbInAppPurchaseUtils.systemPreferredLanguageString()),
	    LbInAppPurchaseUtils.encodeURIComponent(LbInAppPurchaseUtils.systemCurrentLocaleString(activity)),
	    LbInAppPurchaseUtils.encodeURIComponent(LbInAppPurchaseUtils.systemTimeZone()),
	    LbInAppPurchaseUtils.encodeURIComponent("Android"),
	    LbInAppPurchaseUtils.encodeURIComponent(Integer.toString(Build.VERSION.SDK_INT)),
	    LbInAppPurchaseUtils.encodeURIComponent(String.format("%s %s", Build.BRAND, Build.PRODUCT)),
	    LbInAppPurchaseUtils.encodeURIComponent("wifi"),
	    LbInAppPurchaseUtils.encodeURIComponent(String.format("%d*%d", point.x, point.y)));
		
		return parameters;
	}
	
	public static boolean isKindle(){
		// Returns false, so getSharedPreferences always takes the default-preferences branch.
		return false;
	}
	
	/**
	 * 引数のソースをpercent-encodingします。
	 * @param src ソース
	 * @return percent-encodingされた文字列
	 */
	static public String encodeURIComponent(String src) {
		// Uri.encode leaves letters, digits and _-!.~'()* unchanged and percent-encodes everything
		// else as UTF-8 bytes; e.g. "a b/c" becomes "a%20b%2Fc".
		return Uri.encode(src);
	}
	
	/**
	 * 引数を結合します。<br>
	 * 引数のpathが'/'で終了していない場合は追加します。
	 * @param path 結合先
	 * @param filename 結合元
	 * @return 結合後の文字列
	 */
	static public String appendPath(String path, String filename) {
		StringBuilder builder = new StringBuilder();
		builder.append(path);
		// path must not be null, because endsWith would throw; ("dir", "f") and ("dir/", "f") both
		// give "dir/f".
		if (!path.endsWith("/")) {
			builder.append("/");
		}
		builder.append(filename);
		
		return builder.toString();
	}
	
	/**
	 * 商品のプロダクトIDをもとに商品が無料かどうか判断する
	 * @param productID 商品のプロダクトID
	 * @return 無料の場合はtrue。有料の場合はfalse
	 */
	public static boolean isFreeProduct(String productID){
		// Ignores productID and returns false, so every product is treated as paid.
		return false;
	}
	

	/**
	 * オフライン状態の場合にダイアログメッセージを表示します。
	 * @param activity アクティビティ
	 * @param titleId タイトル地のリソースID
	 * @param listener OKボタン用のリスナー
	 */
	public static void showOfflineMsg(FragmentActivity activity, int titleId, DialogInterface.OnClickListener listener) {
		Resources resources = activity.getResources();
		// The message string is looked up by name through RHelper, while the title comes from the
		// caller's resource ID.
		String message = resources.getString(RHelper.getResource("string.purchase_dialog_msg_offline"));
		String title = resources.getString(titleId);
		LbInAppPurchaseUtils.confirmDialog(activity, message, title, listener);
	}
	
	/**
	 * 購入済みメッセージを表示します。
	 * @param activity アクティビティ
	 * @param listener OKボタン用のリスナー
	 * @param listener2 cancelメッセージ用
	 */
	public static void showPurchasedMessage(final FragmentActivity activity, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener listener2) {
		try {
			// The dialog work is handed to CmTaskManager.runOnUIThread instead of running on the
			// caller's thread, as the other show methods do; an exception from that call is logged
			// through CmLog and not rethrown.
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					Resources resources = activity.getResources();
					String title = resources.getString(RHelper.getResource("string.purchase_title_purchase"));
					String message = resources.getString(RHelper.getResource("string.purchase_msg_purchased_product"));
					// Uses the overload that also installs listener2, so a cancel goes to
					// listener2 while OK goes to the wrapped listener.
					LbInAppPurchaseUtils.confirmDialog(activity, message, title, listener, listener2);
				}
			});
		} catch (Exception e) {
			CmLog.error(e);
		}
	}
	
	/**
	 * 購入済み状態でのメッセージを表示します。
	 * @param activity アクティビティ
	 */
	public static void showAlreadyPurchasedMessage(FragmentActivity activity) {
		Resources resources = activity.getResources();
		String title = resources.getString(RHelper.getResource("string.purchase_title_purchase"));
		String message = resources.getString(RHelper.getResource("string.purchase_msg_already_purchased"));
		// With a null listener, OK only closes the dialog.
		LbInAppPurchaseUtils.confirmDialog(activity, message, title, null);
	}
	
	/**
	 * リストアの際に購入済み商品が存在する場合のメッセージを表示します。
	 * @param activity アクティビティ
	 * @param listener OKボタン用のリスナー
	 */
	public static void showRestoredMessage(FragmentActivity activity, DialogInterface.OnClickListener listener) {
		Resources resources = activity.getResources();
		String title = resources.getString(RHelper.getResource("string.purchase_title_purchase"));
		String message = resources.getString(RHelper.getResource("string.purchase_msg_restored"));
		LbInAppPurchaseUtils.confirmDialog(activity, message, title, listener);
	}
	
	/**
	 * リストア時に購入済み商品が存在しない場合のメッセージを表示します。
	 * @param activity アクティビティ
	 * @param listener OKボタン用のリスナー
	 */
	public static void showNoRestoreProductsMessage(FragmentActivity activity, DialogInterface.OnClickListener listener) {
		Resources resources = activity.getResources();
		String title = resources.getString(RHelper.getResource("string.purchase_title_purchase"));
		String message = resources.getString(RHelper.getResource("string.purchase_msg_no_restored"));
		LbInAppPurchaseUtils.confirmDialog(activity, message, title, listener);
	}
	
	/**
	 * リストアした商品の購入センター側でのステータスがsusupendedだった場合のメッセージを表示します。
	 * @param activity アクティビティ
	 * @param listener OKボタン用のリスナー
	 */
	public static void showSuspendedPurchaseRestoredMessage(FragmentActivity activity, DialogInterface.OnClickListener listener) {
		Resources resources = activity.getResources();
		String title = resources.getString(RHelper.getResource("string.purchase_title_purchase"));
		String message = resources.getString(RHelper.getResource("string.purchase_msg_restored_suspended_purchase"));
		LbInAppPurchaseUtils.confirmDialog(activity, message, title, listener);
	}
	
	/**
	 * 購入時の選択したアカウントでの購入権がなかった場合のメッセージを表示します。
	 * @param activity アクティビティ
	 */
	public static void showInvalidAccountMessage(FragmentActivity activity) {
		Resources resources = activity.getResources();
		String title = resources.getString(RHelper.getResource("string.purchase_title_purchase"));
		String message = resources.getString(RHelper.getResource("string.purchase_msg_invalid_device_account"));
		LbInAppPurchaseUtils.confirmDialog(activity, message, title, null);
	}
	
	/**
	 * リストア時の選択したアカウントでの購入権がなかった場合のメッセージを表示します。
	 * @param activity アクティビティ
	 */
	public static void showInvalidAccountMessageForRestore(FragmentActivity activity) {
		Resources resources = activity.getResources();
		// Unlike its siblings, this one uses the restore title rather than the purchase title.
		String title = resources.getString(RHelper.getResource("string.purchase_title_restore"));
		String message = resources.getString(RHelper.getResource("string.purchase_msg_invalid_device_account_for_restore"));
		LbInAppPurchaseUtils.confirmDialog(activity, message, title, null);
	}
	
	/**
	 * 購入処理が失敗した場合のメッセージを表示します。
	 * @param activity アクティビティ
	 */
	public static void showPurchaseFailedMessage(FragmentActivity activity) {
		Resources resources = activity.getResources();
		String title = resources.getString(RHelper.getResource("string.purchase_title_purchase"));
		// The failure dialog reuses the invalid-product message string.
		String message = resources.getString(RHelper.getResource("string.purchase_msg_invalid_product"));
		LbInAppPurchaseUtils.confirmDialog(activity, message, title, null);
	}
	
	/**
	 * 文字列を復号化します。
	 */
	public static String decodeKey(String srcString, int intDif) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < srcString.length(); i++) {
			char ch = srcString.charAt(i);
			if (ch == '\uffe5') {
				ch = '\\';
			}
			result.append((char) (ch - intDif));
		}
		
		return result.toString();
	}
	
	
	/**
	 * {@link Map}より{@link JSONObject}を作成します。
	 * @param map Map
	 * @return JSONOOject
	 * @throws JSONException 変換中に例が発生した場合
	 */
	public static JSONObject createJsonFromMap(Map<?, ?> map) throws JSONException {
		JSONObject json=new JSONObject();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Keys must be Strings: any other key type throws ClassCastException here, and a null
			// key throws NullPointerException just below.
			String key = (String) entry.getKey();
			if (key == null) {
			    throw new NullPointerException();
			}
			Object value = entry.getValue();
			// Values convert recursively, so nested maps and lists become nested JSONObject and
			// JSONArray; put throws JSONException for a NaN or infinite Double.
			json.put(key, createJsonValue(value));
		}
		
		return json;
	}
	
	/**
	 * オブジェクトよりJSONを作成します。
	 * @param value 変換対象
	 * @return 変換後オブジェクト
	 * @throws JSONException 変換中に例外が発生した場合
	 */
	private static Object createJsonValue(Object value) throws JSONException {
		if (value == null) {
		    return JSONObject.NULL;
		}
		
		// These pass through unchanged; JSONObject.put and JSONArray.put still reject NaN or
		// infinite numbers.
		if (value instanceof Number || value instanceof Boolean || value instanceof String) {
		    return value;
		}
		
		// For example, a List [1, "a", null] becomes the JSONArray [1,"a",null], with
		// JSONObject.NULL in the last slot.
		if (value instanceof List) {
			JSONArray array = new JSONArray();

			for (Object obj : (List<?>) value) {
				array.put(createJsonValue(obj));
			}
			
			return array;
		}
		
		if (value instanceof Map) {
		    return createJsonFromMap((Map<?, ?>) value);
		} else {
		    // Any other type, such as a Java array or a Date, is silently stored as JSON null
		    // rather than raising an error.
		    return JSONObject.NULL;
		}
	}
	
	/**
	 * {@link JSONObject}を{@link Map}に変換します。
	 * @param json JSON
	 * @return JSONオブジェクトより変換したMap
	 * @throws JSONException 変換中に例外が発生した場合
	 */
	public static Map<String, Object> createMapFromJson(JSONObject json) throws JSONException {
		// A HashMap, so the JSON key order is not kept.
		Map<String, Object> map=new HashMap<String, Object>();
		createMapFromJson(json, map);
		
		return map;
	}
	
	/**
	 * JSONオブジェクトより{@link Map}を作成します。作成されたものは{@link Map}に格納されます。
	 * @param json JSONオブジェクト
	 * @param map 格納対象となるMap
	 * @throws JSONException 変換中に例外が発生した場合
	 */
	public static void createMapFromJson(JSONObject json, Map<String, Object> map) throws JSONException {
		// Entries already in map under the same names are overwritten; other entries stay.
		for (@SuppressWarnings("unchecked") Iterator<String> i = json.keys(); i.hasNext();) {
			String name = i.next();
			// Members holding JSONObject.NULL are stored as Java null; e.g.
			// {"a":null,"b":[1,{"c":2}]} gives a→null and b→List[1, Map{c→2}].
			Object value=json.isNull(name)?null:json.opt(name);
		    map.put(name, jsonValueToObject(value));
		}
	}
	
	/**
	 * JSONオブジェクトを変換します。
	 * @param object 変換対象のJSONオブジェクト
	 * @return 変換されたオブジェクト
	 * @throws JSONException 変換中に例外が発生した場合
	 */
	static Object jsonValueToObject(Object object) throws JSONException {
		if (object == null) {
		    return null;
		}

		if (object instanceof JSONObject) {
		    return createMapFromJson((JSONObject) object);
		}

		if (object instanceof JSONArray) {
		    JSONArray array = (JSONArray) object;
		    List<Object> list = new ArrayList<Object>(array.length());
		    for (int i = 0; i < array.length(); i++) {
		        // Array elements go through the same conversion, but a JSON null element arrives
		        // as JSONObject.NULL and falls to the else branch, staying that object, since the
		        // isNull check above applies only to object members.
		        list.add(jsonValueToObject(array.get(i)));
		    }
		    return list;
		} else {
		    return object;
		}
	}
	
	/**
	 * 二重タップを防ぐためOnClickListenerでラップするクラス
	 */
	public static class NoReentrantOnClickListener implements DialogInterface.OnClickListener {
		/**
		 * Set by the first click and never cleared, so each wrapper instance forwards at most one
		 * click in its whole life.
		 */
		boolean mDealt = false;
		DialogInterface.OnClickListener mRealListener;

		/**
		 * コンストラクタ
		 * @param listener 実際に呼び出すリスナー
		 */
		public NoReentrantOnClickListener(DialogInterface.OnClickListener listener) {
			mRealListener = listener;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Ignores every click after the first, including a click from another button that
			// shares this wrapper.
			if (mDealt) {
				return;
			}
			mDealt = true;
			
			// With no real listener, the click still marks the wrapper as used.
			if (mRealListener != null) {
				mRealListener.onClick(dialog, which);
			}
		}
		
	}
	
	/**
	 * 確認ダイアログを表示する。
	 * ボタンはOKだけのシンプルなものであり、ボタンを押すとダイアログは自動的に閉じる。
	 * @param activity アクティビティ
	 * @param message メッセージ
	 * @param title タイトル
	 * @param listener OKボタン用のリスナー
	 */
	public static void confirmDialog(
			FragmentActivity activity,
			String message, String title, DialogInterface.OnClickListener listener) {
		// With a null listener, the OK button gets no callback, but AlertDialog still dismisses
		// the dialog when OK is pressed.
		DialogInterface.OnClickListener newListener = null;
		if (listener != null) {
			newListener = new NoReentrantOnClickListener(listener);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		Resources resources = activity.getResources();

		builder.setMessage(message)
			.setTitle(title)
			.setPositiveButton(
					resources.getString(RHelper.getResource("string.dialog_button_ok")),
					newListener);
		// Cancelable, so the back key closes the dialog without calling the OK listener.
		builder.setCancelable(true);
		UiAlertDialog dialogFragment = new UiAlertDialog(builder);
		// Shown as a fragment through the support fragment manager under the tag "confirmDialog";
		// the other overload uses "confirmDialog2".
		dialogFragment.show(activity.getSupportFragmentManager(), "confirmDialog");
	}

	/**
	 * 確認ダイアログを表示する。
	 * ボタンはOKだけのシンプルなものであり、ボタンを押すとダイアログは自動的に閉じる。
	 * @param activity アクティビティ
	 * @param message メッセージ
	 * @param title タイトル
	 * @param listener OKボタン用のリスナー
	 * @param listener2 キャンセル時のリスナー
	 */
	public static void confirmDialog(
			FragmentActivity activity,
			String message, String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener2) {
		DialogInterface.OnClickListener newListener = null;
		if (listener != null) {
			newListener = new NoReentrantOnClickListener(listener);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		Resources resources = activity.getResources();

		builder.setMessage(message)
			.setTitle(title)
			.setPositiveButton(
					resources.getString(RHelper.getResource("string.dialog_button_ok")),
					newListener);
		builder.setCancelable(true);
		// listener2 may be null, in which case cancelling runs no callback.
		builder.setOnCancelListener(listener2);
		UiAlertDialog dialogFragment = new UiAlertDialog(builder);
		dialogFragment.show(activity.getSupportFragmentManager(), "confirmDialog2");
	}
	
	/**
	 * ２択ダイアログを表示する。
	 * @param activity アクティビティ
	 * @param message メッセージ
	 * @param title タイトル
	 * @param leftButtonString 左ボタンテキスト
	 * @param rightButtonString 右ボタンテキスト
	 * @param listener 両ボタン用のリスナー
	 * @param listener2 キャンセル時のリスナー
	 * @param isTranslucent キャンセル可能にするかどうか
	 */
	public static void selectDialog(
			FragmentActivity activity,
			String message, String title,
			String leftButtonString, String rightButtonString,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener2, boolean isTranslucent) {
		DialogInterface.OnClickListener newListener = null;
		if (listener != null) {
			// One wrapper serves both buttons, so once either button is pressed the other is
			// ignored. The listener tells them apart by which: BUTTON_POSITIVE for the left text,
			// BUTTON_NEGATIVE for the right.
			newListener = new NoReentrantOnClickListener(listener);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
			.setTitle(title)
			.setPositiveButton(leftButtonString, newListener)
			.setNegativeButton(rightButtonString, newListener);
		// isTranslucent only decides whether back can cancel the dialog; when it is false, only a
		// button closes it.
		builder.setCancelable(isTranslucent);
		if (listener2 != null) {
			builder.setOnCancelListener(listener2);
		}
		UiAlertDialog dialogFragment = new UiAlertDialog(builder);
		dialogFragment.show(activity.getSupportFragmentManager(), "selectDialog");
	}
	
	/**
	 * Application単位のSharedPreferencesをこのクラスから取得する用
	 * 
	 * @return SharedPreferences
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		SharedPreferences pref;
		// Uses the application context so the preferences are not tied to an activity; context
		// must not be null, or this call throws.
		Context applicationContext = context.getApplicationContext();
		if (LbInAppPurchaseUtils.isKindle()) {
			pref = applicationContext.getSharedPreferences(NA_STORAGE_NAME,
					Context.MODE_PRIVATE);
		} else {
			// The default preferences are shared with the rest of the app, so the
			// "PurchaseProduct:" keys live alongside other settings.
			pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		}

		return pref;
	}

    /**
     * File name used only by the isKindle branch of getSharedPreferences.
     */
    private static final String NA_STORAGE_NAME = "UserDefaults";
	
	public static String getProductVersion(Activity act) {
		Context applicationContext = act.getApplicationContext();
		String version = null;
		if (applicationContext == null) {
			return null;
		}
		try {
			PackageManager packageManager = applicationContext.getPackageManager();
			String packageName = applicationContext.getPackageName();
			// Only versionName is read; a package that cannot be found yields null, and
			// versionName itself can be null when unset.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return version;
	}
	
    /**
     * mazecのlocaleからLan値を割り出す
     */
    public static String getLangLabelFromMazecLocale(String locale){
        // Exact, case-sensitive comparison, so "ja_JP" matches but "ja-JP" and "ja" do not; a null
        // locale throws NullPointerException.
        if(locale.equals("ja_JP")){
            return LbInAppPurchaseConstants.LANG_JP;
        }else if(locale.equals("en_US")){
            return LbInAppPurchaseConstants.LANG_US;
        }else if(locale.equals("es_ES")){
            return LbInAppPurchaseConstants.LANG_ES;
        }else if(locale.equals("fr_FR")){
            return LbInAppPurchaseConstants.LANG_FR;
        }else if(locale.equals("de_DE")){
            return LbInAppPurchaseConstants.LANG_DE;
        }else if(locale.equals("it_IT")){
            return LbInAppPurchaseConstants.LANG_IT;
        }else if(locale.equals("nl_NL")){
            return LbInAppPurchaseConstants.LANG_NL;
        }else if(locale.equals("pt_BR")){
            // For example, "pt_BR" returns LANG_BR, whose value is "PT".
            return LbInAppPurchaseConstants.LANG_BR;
        }else if(locale.equals("pl_PL")){
            return LbInAppPurchaseConstants.LANG_PL;
        }else if(locale.equals("ru_RU")){
            return LbInAppPurchaseConstants.LANG_RU;
        }else if(locale.equals("zh_CN")){
            return LbInAppPurchaseConstants.LANG_CN;
        }else if(locale.equals("zh_TW")){
            return LbInAppPurchaseConstants.LANG_TW;
        }else if(locale.equals("ko_KR")){
            return LbInAppPurchaseConstants.LANG_KR;
        }
        // Any unlisted locale, such as "en_GB", gets an empty label rather than null.
        return "";
    }
    
}
