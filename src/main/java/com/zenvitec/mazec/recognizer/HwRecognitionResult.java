/*
 * Wraps a native recognition-result handle and caches what is read from it. retrieveResult()
 * fetches the candidate groups, stroke blocks and top candidate string together, on the first
 * getter call after construction or after a state change. setActive() and selectCandidate() change
 * the native result and clear mRetrievedFlag, so the next getter reads everything again.
 * getAltCandidates() queries native code directly and is not cached. destroy(), also run from
 * finalize(), frees the handle once.
 */
package com.zenvitec.mazec.recognizer;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.stroke.StrokeBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 手書き文字認識の結果クラス。
 * 認識結果、選択された候補情報などを取得可能。
 * 結果の取得は最初のアクセス時に行われ、状態が変更されるまで保持される。
 */
public class HwRecognitionResult
{
    private long hHwrResult;
    private ArrayList<HwCandidates > mCandidatess;
    private StrokeBlock[] mStrokeBlocks;
    private String mTopCandidateString;

    /**
     * True while the three cached fields reflect the native result; each getter checks it and each
     * mutating call clears it.
     */
    private boolean mRetrievedFlag;
    
    public HwRecognitionResult(long hHwrResult)
    {
        this.hHwrResult = hHwrResult;
        // Starts as an empty list, and retrieveResult clears and refills this same object, so a
        // list already handed out by getCandidatesList changes when results are read again.
        mCandidatess = new ArrayList<HwCandidates>();
        mStrokeBlocks = null;
        mTopCandidateString = null;
        mRetrievedFlag = false;
    }
    
    @Override
    public void finalize()
    {
        destroy();
    }
    
    /**
     * オブジェクトの破棄
     * 
     * NOTE: finalize()でも内部的に呼んでいるが、
     * メモリをはっきり開放したい場合などに呼ぶ。
     * 破棄が呼ばれた場合、それ以降データにアクセスしても
     * 正しく動作するとは考えないでほしい。
     */
    public void destroy() {
        if (hHwrResult != 0) {
            MazecRACLibJNI.HwRecognitionResult_destroy(hHwrResult);
            hHwrResult = 0;
        }
    }
    
    public long getHandle() {
        return hHwrResult;
    }
    
    private void retrieveResult()
    {
        // Groups are read one by one, and a null group ends the loop early.
        mCandidatess.clear();
        
        int count = MazecRACLibJNI.HwRecognitionResult_getCandidatesCount(hHwrResult);
        for (int i = 0; i < count; ++i)
        {
            HwCandidates candidates = MazecRACLibJNI.HwRecognitionResult_getCandidatesAt(hHwrResult, i);
            if (candidates == null)
                break;
            mCandidatess.add(candidates);
        }
        
        mStrokeBlocks = MazecRACLibJNI.HwRecognitionResult_getStrokeBlocks(hHwrResult);
        mTopCandidateString = MazecRACLibJNI.HwRecognitionResult_getTopCandidateString(hHwrResult, " ");
        // All-or-nothing: if any group is missing, or the blocks or top string are null, the cache
        // falls back to empty values instead of partial data. For example, with count 3 and group
        // 1 null the list holds 1 entry, so everything is emptied and getTopCandidateString
        // returns "".
        if (mCandidatess.size() != count || mStrokeBlocks == null || mTopCandidateString == null)
        {
            mCandidatess.clear();
            mStrokeBlocks = new StrokeBlock[0];
            mTopCandidateString = "";
        }
        mRetrievedFlag = true;
    }
    
    /**
     * {@link HwCandidates}のリストを返す。
     * 存在しない場合は空のリストを返す。
     */
    public List<HwCandidates> getCandidatesList()
    {
        if (!mRetrievedFlag)
            retrieveResult();
        return mCandidatess;        
    }
    
    /**
     * 引数に指定された {@link HwCandidates} リストだけを候補とする
     * 活性状態にする。
     */
    public boolean setActive(List<HwCandidates> candidatesList)
    {
        
        // Same flattening as HwRecognitionContext.setHwBlockSelection: per-group stroke-order
        // lengths plus one concatenated stroke-order array.
        int count = candidatesList.size();
        int[] lengths = new int[count];
        int totalLength = 0;
        for (int i = 0; i < count; ++i)
        {
            int len = candidatesList.get(i).getStrokeOrders().length;
            lengths[i] = len;
            totalLength += len;
        }
        long[] strokeOrders = new long[totalLength];
        int index = 0;
        for (HwCandidates candidates : candidatesList)
        {
            long[] orders = candidates.getStrokeOrders();
            int len = orders.length;
            System.arraycopy(orders, 0, strokeOrders, index, len);
            index += len;
        }
        // The cache is invalidated before the native call, so it is read again next time whether
        // or not the call succeeds.
        mRetrievedFlag = false;
        mTopCandidateString = null;
        return MazecRACLibJNI.HwRecognitionResult_setActive(hHwrResult, strokeOrders, lengths, count);
    }
    
    /**
     * {@link HwCandidates} の数を返す。
     */
    public int getCount()
    {
        if (!mRetrievedFlag)
            retrieveResult();
        return mCandidatess.size();
    }
    
    /**
     * 指定したindexの{@link HwCandidates}を返す。
     * 範囲外の場合はnullを返す。
     */
    public HwCandidates getCandidates(int index)
    {
        if (!mRetrievedFlag)
            retrieveResult();
        
        if (index < 0 || index >= mCandidatess.size())
            return null;
        
        return mCandidatess.get(index);
    }
    
    /**
     * 指した文字列を選択候補にする。
     */
    public boolean selectCandidate(int index, String candText)
    {
        // Only the flag is cleared here; the stale top string is overwritten anyway when the next
        // getter runs retrieveResult.
        mRetrievedFlag = false;

        return MazecRACLibJNI.HwRecognitionResult_selectCandidate(hHwrResult, index, candText, -1);
    }
    
    /**
     * 認識で使われたストロークブロックのリストを返す。
     */
    public List<StrokeBlock> getStrokeBlocks()
    {
        if (!mRetrievedFlag)
            retrieveResult();
        // Arrays.asList returns a fixed-size view of the cached array, so add or remove on it
        // throws.
        return Arrays.asList(mStrokeBlocks);
    }
    
    /**
     * 活性状態にあるストロークブロック候補群の単純結合文字列を返す。
     */
    public String getTopCandidateString()
    {
        if (!mRetrievedFlag)
            retrieveResult();
        return mTopCandidateString;
    }
    
    /**
     * 代替ブロックがある場合はそのリストを返す。
     */
    public List<List<HwCandidates>> getAltCandidates(int firstStrokeIndex, int lastStrokeIndex)
    {
        List<List<HwCandidates>> res = new ArrayList<List<HwCandidates>>();

        // The count depends on the stroke range, but each block is fetched by index alone; null
        // blocks are skipped, so the list can be shorter than nrAltBlocks.
        int nrAltBlocks = MazecRACLibJNI.HwRecognitionResult_getAltBlocksCount(hHwrResult, firstStrokeIndex, lastStrokeIndex);
        for (int i = 0; i < nrAltBlocks; i++)
        {
            HwCandidates[] altCands = MazecRACLibJNI.HwRecognitionResult_getAltBlocks(hHwrResult, i);
            if (altCands != null) res.add(Arrays.asList(altCands));
        }

        return res;
    }
}
