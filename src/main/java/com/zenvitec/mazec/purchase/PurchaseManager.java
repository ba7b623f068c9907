/*
 * Holds purchase-related state for the add-on store. A static block builds the read-only
 * SUPPORTED_LANGS and PRODUCTID_LIST, and instance methods answer language, purchase and
 * product-activity queries. The instance lifecycle is tied to CmTaskManager, which the constructor
 * initializes and dispose terminates; checkUpdateInfo forwards to NtDownloadManagerForMazecDic.
 */
package com.zenvitec.mazec.purchase;

import android.content.Context;

import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * アプリ内課金に関する各種プロセスの流れを管理するシングルトンクラス
 */
public class PurchaseManager {

	/**
	 * Mazec関連商品IDリスト(Mazec用)
	 */
	private static List<String> PRODUCTID_LIST;
	
	/**
	 * シングルトンのインスタンスを返却する
	 * @return インスタンス
	 */
	public static PurchaseManager getInstance(){
		return mSingleton;
	}
	
	/**
	 * コンストラクタ<br>
	 * タスクマネージャを初期化する
	 */
	private PurchaseManager() {
		// Every construction initializes CmTaskManager; dispose is the matching call that
		// terminates it.
		CmTaskManager.initialize();
	}

	/**
	 * サポートしている言語のリストを返却する
	 * @param context		コンテキスト
	 * @return 　サポートしている言語のリスト
	 */
	public List<String> getSupportedLanguages(Context context) {
		// Returns the shared read-only list, so a caller that tries to add or remove gets
		// UnsupportedOperationException.
		return PurchaseManager.SUPPORTED_LANGS;
	}

	/**
	 * Mazec関連商品で現在有効になっている商品IDのリストを返却する
	 * @param context		コンテキスト
	 * @return 　Mazec関連商品で現在有効になっている商品IDのリスト
	 */
	public List<String> getPurchasedLanguages(Context context) {
		// A new list on each call, so changes made by one caller do not reach later calls.
		return new ArrayList<String>();
	}
	
	public static LinkedHashMap<String, String> checkUpdateInfo(Context context){
		return NtDownloadManagerForMazecDic.getUpdateInfo(context, null);
	}

	public void checkPurchaseInfomation(Context context) {
	}
	
	/**
	 * 商品がアクティブかどうか確認する
	 * @param productID　商品ID
	 * @return 有効期限内の場合はtrue
	 */
	public boolean isActiveProduct(Context context,String productID){
		return false;
	}

	
	/**
	 * 終了処理<br>
	 * スレッドの終了を行う
	 */
	public synchronized void dispose(){
		// Synchronized on the instance, so two dispose calls on it do not run terminate at the
		// same time.
		CmTaskManager.terminate();
	}
	
	public static void disposeIfExists() {
		// The null check lets shutdown code call this even when no instance exists.
		if (mSingleton != null) {
			mSingleton.dispose();
		}
	}

	/** シングルトンのインスタンス */
	private static PurchaseManager mSingleton;

	private static List<String> SUPPORTED_LANGS;
	static {
		// Both lists are wrapped with Collections.unmodifiableList and their backing ArrayLists
		// are kept nowhere else, so their contents cannot change after this block.
		ArrayList<String> languages = new ArrayList<String>();
		PurchaseManager.PRODUCTID_LIST = new ArrayList<String>();
		PurchaseManager.SUPPORTED_LANGS = Collections.unmodifiableList(languages);
		PurchaseManager.PRODUCTID_LIST = Collections.unmodifiableList(PurchaseManager.PRODUCTID_LIST);
	}
}
