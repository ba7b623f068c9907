/*
 * Tracks which language resources can be used. A fixed list of candidate locales is matched
 * against directories under the language base directory, and each directory is checked through the
 * version in its manifest.json against the supported major-version range read from the
 * lang-resources.json asset. The results are cached as an unmodifiable list and a name map, which
 * are rebuilt on next access after setNeedReload clears them. Language zip packages are unzipped,
 * checked and moved into place when they are newer, and a running MazecIms frees and reloads
 * resources around the move. Packages bundled under the lang assets are installed in a background
 * task, whose completion reloads resources and notifies registered listeners.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvitec.mazec.util.FileUtil;
import com.zenvitec.mazec.util.JSONUtil;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.mazec.util.ResourceUtil;
import com.zenvitec.mazec.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 言語リソースの一覧及び状態を管理する。<br>
 * 一覧の取得、インストール済み言語の更新、ダウンロードした言語リソースのインストール、言語リソースの削除など。
 */
public class LangResouceManager {

    /**
     * Single shared instance; the context from the first getInstance call is kept and contexts
     * passed later are ignored.
     */
    private static LangResouceManager mInstance;

    public static LangResouceManager getInstance(Context ctx) {
        if (mInstance == null) {
            synchronized (LangResouceManager.class) {
                if (mInstance == null) {
                    mInstance = new LangResouceManager(ctx);
                }
            }
        }
        return mInstance;
    }

    /**
     * インストールされる可能性のある全言語のリスト (追加順、unmodifiableList)
     */
    private static final List<String> ALL_LANGS;
    static {

      // Insertion order fixes the order of getLanguageList and of the lists returned by
      // getAvailableLanguages.
      List<String> langs = new ArrayList<String>();
      langs.add("ja_JP");
      langs.add("en_US");
      langs.add("fr_FR");
      langs.add("de_DE");
      langs.add("it_IT");
      langs.add("es_ES");
      langs.add("ru_RU");
      langs.add("pt_BR");
      langs.add("nl_NL");
      langs.add("pl_PL");
      langs.add("zh_CN");
      langs.add("zh_TW");
      langs.add("ko_KR");

      ALL_LANGS = Collections.unmodifiableList(langs);
    }

    /**
     * コンテキスト
     */
    private Context mCtx;

    /**
     * 言語リソースが保存されているディレクトリ
     */
    private File mLangDir;

    /**
     * 初期言語リソースをインストールする {@link AsyncTask}。<br>
     * インストール中でなければ null。
     */
    private AsyncTask<Context, Void, Integer> mInitLangInstallTask;

    /** 対応言語情報のリスト */
    private List<LangInfo> mLangs;

    /** 言語名をキーとする対応言語情報のマップ */
    private Map<String, LangInfo> mName2LangMap;

    private Cons<Listener> mListeners;


    /**
     * Points the native library at the resource directory before any language is checked or
     * loaded.
     */
    private LangResouceManager(Context ctx) {
        mCtx = ctx;

        mLangDir = MazecConfig.getLanguageBaseDirectory(ctx);
        MazecRACLibJNI.setIMResourceDirectory(mLangDir.getAbsolutePath());
    }


    /**
     * 対応言語のリスト
     */
    protected List<LangInfo> getLanguageList() {
        // Built on first access and again after setNeedReload, so changes on disk show only after
        // the cache is cleared.
        if (mLangs == null) reloadLanguages();
        return mLangs;
    }


    /**
     * 言語名をキーとする対応言語のマップ
     */
    protected Map<String, LangInfo> getLanguageMap() {
        if (mName2LangMap == null) reloadLanguages();
        return mName2LangMap;
    }

    /**
     * 内部的なキャッシュをクリアする。
     */
    public void setNeedReload() {
        // Clearing both fields together makes the next getLanguageList or getLanguageMap call
        // rescan the directory.
        synchronized (this) {
            mLangs = null;
            mName2LangMap = null;
        }
    }

    /**
     * 対応言語の情報をインストール済みリソースから再設定する。
     */
    protected void reloadLanguages() {

        // Collections are filled locally and assigned to the fields only at the end, each as an
        // unmodifiable view.
        synchronized (this) {
            List<LangInfo> langs = new ArrayList<LangInfo>();
            Map<String, LangInfo> name2langs = new HashMap<String, LangInfo>();
            for (String name : ALL_LANGS) {
                LangInfo lang = new LangInfo(name);
                langs.add(lang);
                name2langs.put(name, lang);
            }

            // 日本語は常に使える。
            LangInfo jaLang = name2langs.get("ja_JP");
            // No other entry gets mPurchased set here, so with the purchase fence on only ja_JP
            // can pass.
            if (jaLang != null) jaLang.mPurchased = true;

            // インストール済み言語を有効にする。
            if (mLangDir.exists() && mLangDir.isDirectory()) {
                // Directories whose names are not in ALL_LANGS are ignored, and a directory that
                // fails the check leaves the version null, which counts as not installed.
                for (File file : mLangDir.listFiles()) {
                    LangInfo lang = name2langs.get(file.getName());
                    if (lang != null) lang.mVersion = checkLanguageResource(file);
                }
            }

            mLangs = Collections.unmodifiableList(langs);
            mName2LangMap = Collections.unmodifiableMap(name2langs);
        }
    }

    /**
     * 指定した言語リソースが有効かを確認する。
     *
     * @param langDir 言語リソースディレクトリ
     * @return 有効ならそのリソースのバージョン情報、無効なら null
     */
    protected VersionInfo checkLanguageResource(File langDir) {
        // Example: a manifest version "3.1" gives major 3 and minor 1, and it is accepted if min
        // <= 3 <= max for that locale. "3" alone yields null. Any exception, including a locale
        // with no entry in lang-resources.json (a null range object that is dereferenced), is
        // caught and yields null.
        if (!langDir.isDirectory()) return null;


        File manifestFile = new File(langDir, "manifest.json"); //$NON-NLS-1$
        if (!manifestFile.exists()) return null;

        try {
            JSONObject manifest = JSONUtil.load(manifestFile);
            String version = manifest.getString("version"); //$NON-NLS-1$
            // Parts after the second one are ignored, so "3.1.7" is read as 3.1.
            String[] vers = version.split("\\."); //$NON-NLS-1$
            if (vers.length >= 2) {
                int verMajor = Integer.parseInt(vers[0], 10);
                int verMinor = Integer.parseInt(vers[1], 10);
                SupportedVersionInfo supportedLangVer = getSupportedVersion(langDir.getName());
                // Only the major version is range-checked; any minor is accepted.
                if (supportedLangVer.mVerMin <= verMajor && verMajor <= supportedLangVer.mVerMax) {
                    return new VersionInfo(verMajor, verMinor);
                }
            }

        } catch (Exception e) {
            Log.w("Mazec", "cannot read language resource manifest file", e);
        }

        return null;
    }

    /**
     * Parsed contents of lang-resources.json; stays null until a load succeeds.
     */
    private Map<String, SupportedVersionInfo> mSupportedLangVerMap;

    /**
     * lang-resources.json の読み込みと解析
     *
     * @param langKey 言語キー（ja_JPなど）
     * @return 言語リソースのバージョン情報
     * @throws Exception 読み込みまたは解析に失敗した場合
     */
    public SupportedVersionInfo getSupportedVersion(String langKey) throws Exception {
        // If the load fails, the field stays null, the exception reaches the caller, and the next
        // call tries again.
        if (mSupportedLangVerMap == null) {
            synchronized (this) {
                try {
                    Map<String, SupportedVersionInfo> map = new HashMap<String, SupportedVersionInfo>();
                    InputStream input = mCtx.getResources().getAssets()
                            .open("lang-resources.json");
                    try {
                        JSONObject json = JSONUtil.load(input);
                        for (String key : ALL_LANGS) {
                            // isNull is true both for a missing key and for an explicit JSON null,
                            // so such locales get no entry.
                            if (json.isNull(key)) {
                                continue;
                            }
                            JSONObject obj = json.getJSONObject(key);
                            map.put(key, new SupportedVersionInfo(obj.getInt("version"), //$NON-NLS-1$
                                    obj.getInt("version-min"), obj.getInt("version-max"))); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // Assigned only after every entry has parsed, so a partial map is never
                        // stored.
                        mSupportedLangVerMap = Collections.unmodifiableMap(map);
                    } finally {
                        input.close();
                    }

                } catch (Exception e) {
                    Log.w("Mazec", "cannot read language resource version resource", e);
                    throw e;
                }
            }
        }

        // Null for locales that are not in ALL_LANGS or have no entry in the asset.
        return mSupportedLangVerMap.get(langKey);
    }

    /**
     * インストール済み言語リソースのバージョンを取得する。
     *
     * @param name 言語名
     * @return インストールされていなければ null、利用可能な状態でインストールされていれば、そのリソースのバージョン
     */
    public VersionInfo getVersion(String name) throws Exception {
        // Null both for unknown names and for known languages that are not installed.
        LangInfo lang = getLanguageMap().get(name);
        return (lang == null) ? null : lang.mVersion;
    }

    /**
     * 指定した条件のユーザが使用可能な言語のリストを返す。
     *
     * @param fenceOnPurchase 購入の障壁の有効/無効
     * @param fenceOnInstalled インストールの障壁の有効/無効
     * @return 使用可能な言語一覧
     */
    public List<String> getAvailableLanguages(boolean fenceOnPurchase, boolean fenceOnInstalled) {
        // Example: with both fences on, a language must be purchased and installed. Since only
        // ja_JP is marked purchased, the result is at most ["ja_JP"].
        List<String> langs = new ArrayList<String>();

        for (LangInfo lang : getLanguageList()) {
            if (fenceOnPurchase && !lang.mPurchased) continue;
            if (fenceOnInstalled && !lang.hasResource()) continue;
            langs.add(lang.mName);
        }

        return langs;
    }

    /**
     * 指定した言語が使用可能な状態であるかを返す。
     *
     * @param name 言語名
     * @param fenceOnPurchase 購入の障壁の有効/無効
     * @param fenceOnInstalled インストールの障壁の有効/無効
     * @return 使用可能な状態なら true、使用不可なら false
     */
    public boolean isAvailable(String name, boolean fenceOnPurchase, boolean fenceOnInstalled) {
        // Unknown names are unavailable whatever the fence flags are.
        LangInfo lang = getLanguageMap().get(name);

        if (lang == null) return false;

        if (fenceOnPurchase && !lang.mPurchased) return false;
        if (fenceOnInstalled && !lang.hasResource()) return false;

        return true;
    }

    /**
     * 指定したライセンスでラテン言語系が使用可能な状態であるかを返す。
     */
    public boolean isLatinAvailable(boolean fenceOnPurchase, boolean fenceOnInstalled) {

        // Returns at the first Latin-script language that passes every enabled fence.
        for (LangInfo lang : getLanguageList()) {
            if (!LocaleUtil.isLatinLanguage(lang.mName)) continue;
            if (fenceOnPurchase && !lang.mPurchased) continue;
            if (fenceOnInstalled && !lang.hasResource()) continue;
            return true;
        }

        return false;
    }

    /**
     * Treats each top-level entry of the unzipped archive as a language directory named by its
     * locale. An entry is installed when no resource is present for that locale or the installed
     * version is strictly older; equal versions are skipped. Returns the number of entries moved
     * successfully.
     */
    public int installLanguagePackage(File zip) throws IOException {

        // May be null when the input method is not running; freeing and reloading are then
        // skipped.
        MazecIms ims = MazecIms.getInstance();
        // Captured once, so every comparison uses the versions known before this call.
        Map<String, LangInfo> langMap = getLanguageMap();
        int i = 0;
        boolean freeLanguageResource = false;

        // zip ファイルを解凍
        File unzippedRoot = ZipUtil.unzip(mCtx, zip);
        try {

            File[] files = unzippedRoot.listFiles();
            for (File unzippedLang : files) {
                // 言語リソースとして正しいか検証する。ここでバージョン情報も取得する。
                VersionInfo ver = checkLanguageResource(unzippedLang);
                if (null == ver) continue;

                String name = unzippedLang.getName();
                LangInfo current = langMap.get(name);
                // hasResource is checked before compare, so mVersion is non-null there. Example:
                // installed 2.3 and package 2.4 give compare -1, so it installs; a package of 2.3
                // gives 0, so it is skipped.
                if (current == null || !current.hasResource() || current.mVersion.compare(ver) < 0) {
                    // そのロケールの入力リソースがないか、現在の物よりも新しくなったのでインストール対象

                    // MazecIms を使用しているなら念のため、一時的にリソースを解放する。
                    if (ims != null) freeLanguageResource |= ims.freeLanguageResource(name);

                    // 有効ならインストール
                    File installLang = new File(mLangDir, name);
                    // A failed move is not counted, and the loop goes on with the next entry.
                    if (FileUtil.move(mCtx, unzippedLang, installLang)) i++;
                }
            }

            // The finally block runs even when an exception is thrown. It clears the cache only if
            // something was installed, reloads only if the IME freed a resource, and always
            // deletes the unzipped tree.
            return i;

        } finally {

            // インストールしたものが 1 つでもあればキャッシュをクリアする。
            if (i > 0) setNeedReload();

            // 改めてリソースのロードを行う。
            if (freeLanguageResource) ims.reloadLanguageResource();

            // 解凍したデータの削除
            FileUtil.delete(unzippedRoot);
        }
    }

    /**
     * インストールされている言語データを削除する。
     */
    public void deleteInstalledLanguagePackages() {
        // Deletes every entry in the directory, including ones whose names are not in ALL_LANGS.
        MazecIms ims = MazecIms.getInstance();
        File[] files = mLangDir.listFiles();
        // A missing directory makes this a no-op with no cache clear or reload.
        if (files == null) return;
        for (File file : files) {
            // MazecIms を使用しているなら念のため、一時的にリソースを解放する。
            if (ims != null) ims.freeLanguageResource(file.getName());
            FileUtil.delete(file);
        }

        // キャッシュをクリアしてリソースを再ロードする
        setNeedReload();
        if (ims != null) ims.reloadLanguageResource();
    }


    /**
     * assets/lang に含まれる言語リソースのバージョンを取得する。
     */
    Map<String, VersionInfo> getInitialLangageVersions() {
        // Parses asset file names. Example: "ja_JP_3_1-x.zip" is split at "-" into "ja_JP_3_1",
        // then at "_" into four parts, which gives key "ja_JP" and version 3.1.
        Map<String, VersionInfo> map = new HashMap<String, LangResouceManager.VersionInfo>();

        try {
            List<String> langs = ResourceUtil.listAssertsResources(mCtx, "lang");
            for (String lang : langs) {
                /*
                 * 先頭の "-" までが 言語_国_メジャー_マイナー の形式のファイル名からバージョン部分を取り出す
                 */
                String[] fields = lang.split("-"); //$NON-NLS-1$
                // Names without a "-" are skipped.
                if (fields.length <= 1) continue;

                String[] locale = fields[0].split("_"); //$NON-NLS-1$
                // At least four "_"-separated parts are needed: language, country, major and
                // minor.
                if (locale.length <= 3) continue;

                String localeStr = locale[0] + "_" + locale[1]; //$NON-NLS-1$

                // A non-numeric part throws NumberFormatException, which the IOException handler
                // below does not catch.
                int verMajor = Integer.parseInt(locale[2], 10);
                int verMinor = Integer.parseInt(locale[3], 10);

                map.put(localeStr, new VersionInfo(verMajor, verMinor));
            }
        } catch (IOException e) {
            // On a listing failure, the entries gathered so far are returned, possibly none.
            e.printStackTrace();
        }

        return map;
    }


    /**
     * 言語リソースの状態を確認する。
     * インストールされていない場合や、assets/lang に含まれるデータの方が新しい場合はそれをインストールする。
     *
     * @return 無料言語の入力が可能なら true 不可能なら false
     */
    public boolean checkInitialLanguages() {

        // assets/lang に含まれる言語リソースのバージョンを取得する。
        Map<String, VersionInfo> readyLangs = getInitialLangageVersions();

        // すでにインストールされている言語リソースのバージョンをチェックする。
        LangInfo currentInfo = getLanguageMap().get("ja_JP");
        // Readiness is judged only by ja_JP.
        boolean initiailReady = (currentInfo != null) && currentInfo.hasResource();

        VersionInfo readyInfo = readyLangs.get("ja_JP");
        // When not ready, the right side is never evaluated, so the null mVersion is not
        // dereferenced. Example: installed 3.0 and bundled 3.1 give compare -1, so installation is
        // needed.
        boolean needsInstallInitLangs = !initiailReady
               || ((readyInfo != null) && (0 > currentInfo.mVersion.compare(readyInfo)));


        // Installation runs asynchronously, so the value returned reflects the state before it
        // finishes.
        if (needsInstallInitLangs) installInitialLanguages(MazecIms.getInstance());

        return initiailReady;
    }

    /**
     * 言語リソースをインストールする。<br>
     * IMEを動作させるのに必要な言語リソースを assets/lang から解凍してインストールする。
     * @param ims
     */
    private void installInitialLanguages(final MazecIms ims) {
        // Double-checked under the lock so that at most one install task exists; the field is
        // cleared when the task ends.
        if (mInitLangInstallTask == null) {

            synchronized (this) {

                if (mInitLangInstallTask == null) {

                    mInitLangInstallTask = new AsyncTask<Context, Void, Integer>() {

                        @Override
                        protected Integer doInBackground(Context... params) {
                            // This is the mCtx passed to execute below.
                            Context ctx = params[0];
                            int installed = 0;
                            File workingDir = null;
                            try {
                                workingDir = FileUtil.createWorkingDirectory(ctx);
                                // The lang assets are copied into a working directory, and each
                                // copied file is then installed as a zip package.
                                ResourceUtil.copyAssetDirectory(ctx,
                                        "lang",
                                        workingDir.getAbsolutePath());

                                for (File f : workingDir.listFiles()) {
                                    installed += installLanguagePackage(f);
                                }
                            } catch (IOException e) {
                                // An IOException from the copy or from any install stops the loop,
                                // the count reached so far is returned, and the working directory
                                // is still deleted.
                                Log.e("mazec", "Failed to copy assets lang directory.");
                            } finally {
                                if (workingDir != null) FileUtil.delete(workingDir);
                            }
                            return installed;
                        }

                        @Override
                        protected void onCancelled() {
                            // Cancellation and normal completion both clear the task field, so a
                            // later check can start a new task.
                            onInstallInitialLanguagesDone();
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            onInstallInitialLanguagesDone();
                        }

                    };
                    mInitLangInstallTask.execute(mCtx);
                }
            }
        }
    }

    private void onInstallInitialLanguagesDone() {
        synchronized (this) {
            mInitLangInstallTask = null;
        }
        MazecIms ims = MazecIms.getInstance();
        if (ims != null) ims.reloadLanguageResource();

        if (mListeners != null) {
            // Listeners are called newest first, since addListener puts them at the head.
            for (Cons<Listener> cons = mListeners; cons != null; cons = cons.cdr()) {
                cons.car().initialLanguagesInstalled();
            }
        }
    }

    public interface Listener {
        void initialLanguagesInstalled();
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            // Removing first keeps each listener in the list at most once; adding it again moves
            // it to the front.
            removeListener(listener);
            mListeners = new Cons<Listener>(listener, mListeners);
        }
    }

    public void removeListener(Listener listener) {
        if (mListeners != null) {
            // Matching is by reference, and the returned head must be stored because removing the
            // first node changes it.
            mListeners = mListeners.remove(listener);
        }
    }

    /**
     * 言語情報クラス
     */
    static class LangInfo {
        /** 言語名 */
        final String mName;

        /**
         * 購入ライセンスを所持しているなら true 所持していないなら false
         */
        boolean mPurchased;

        /**
         * インストールされているバージョン。 インストールされていない場合は null
         */
        VersionInfo mVersion;

        LangInfo(String name) {
            mName = name;
        }

        /**
         * Installed means a checked version was recorded by reloadLanguages.
         */
        boolean hasResource() {
            return mVersion != null;
        }

    }

    /**
     * 言語リソースのバージョン及び対応する言語リソースのメジャーバージョンの範囲を扱うクラス
     */
    public static class SupportedVersionInfo {
        /** 言語リソースのバージョン */
        public final int mVer;

        /** 対応する言語リソースのメジャーバージョンの最小 */
        public final int mVerMin;

        /** 対応する言語リソースのメジャーバージョンの最大 */
        public final int mVerMax;

        SupportedVersionInfo(int verMajor, int verMin, int verMax) {
            mVer = verMajor;
            mVerMin = verMin;
            mVerMax = verMax;
        }
    }

    /**
     * 言語リソースのバージョンを扱うクラス
     */
    public static class VersionInfo {
        /** Majorバージョン */
        public final int mVerMajor;

        /** Minorバージョン */
        public final int mVerMinor;

        VersionInfo(int verMajor, int verMin) {
            mVerMajor = verMajor;
            mVerMinor = verMin;
        }

        /**
         * バージョンを比較して優劣を返す。
         *
         * @param ver 比較対象バージョン
         * @return this の方が新しいなら正値、同じなら0、古いなら負値
         */
        public int compare(VersionInfo ver) {
            // Example: 2.5 vs 3.0 returns -1, 3.2 vs 3.1 returns 1, and 3.1 vs 3.1 returns 0.
            if (mVerMajor > ver.mVerMajor) return 1;
            else if (mVerMajor == ver.mVerMajor) {
                if (mVerMinor > ver.mVerMinor) return 1;
                else if (mVerMinor == ver.mVerMinor) return 0;
            }
            return -1;
        }
    }

    /**
     * 値をつなげるためのリスト構造
     */
    static class Cons<T> {
        private T mCar;

        private Cons<T> mCdr;

        public Cons(T car, Cons<T> cdr) {
            mCar = car;
            mCdr = cdr;
        }

        public T car() {
            return mCar;
        }

        public Cons<T> cdr() {
            return mCdr;
        }

        /**
         * Removes the first node holding the same reference, relinking the remaining nodes in
         * place, and returns the new head. Example: in A->B->C, remove(B) returns A with tail C,
         * and remove(A) returns B.
         */
        public Cons<T> remove(T obj) {
            if (mCar == obj) return mCdr;
            if (mCdr != null) mCdr = mCdr.remove(obj);
            return this;
        }
    }
}
