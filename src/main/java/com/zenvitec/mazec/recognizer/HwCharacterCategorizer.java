package com.zenvitec.mazec.recognizer;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.RACConfig;

/**
 * 文字分析クラス。
 */
public class HwCharacterCategorizer
{
    /**
     * テキストの分析を行い、文字種別の配列を返す。
     * 結果が得られない場合は { 0 } を返す。
     * 
     * @param text [in] テキスト
     * @param extendLangId [in] 拡張言語ID
     * @param langId [in] 言語ID
     * @return 文字種別が要素の配列。
     */
    public static int[] categoryForText(String text, String extendLangId, int langId)
    {
        // A null result from the native side becomes the one-element array { 0 }, so callers never
        // get null.
        int[] res = MazecRACLibJNI.categoryForText(text, extendLangId, langId);
        return (res != null) ? res : new int[] { 0 };
    }
    
    /**
     * 指定された入力機能に対する有効な文字を抽出する。
     * 
     * @param lang [in] 言語
     * @param recogConfig [in] 認識設定
     * @param filter [in] フィルタ
     * @return 有効な文字の文字列。
     */
    public static String getFilterCharacters(String lang, RACConfig recogConfig, int filter)
    {
        // recogConfig must be non-null; only its native handle is passed on.
        return MazecRACLibJNI.getFilterCharactersJNI(lang, recogConfig.getHandle(), filter);
    }
}
