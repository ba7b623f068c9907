/*
 * Turns a stroke's reduced points and its pen-attribute bytes into a chain of quadratic Bezier
 * segments and one pen width per segment. solve needs reducedPoints, penAttr, bezierPoints and
 * penAttrArray to be set before it runs. It first calls createRealReducedPoints, which swaps the
 * end points for those of any hidden head and tail records and leaves penAttrPos just past those
 * records. It then calls solveRealBezierPoints to build the full curve, and trims that curve to
 * the visible span between the records' params, writing the span to bezierPoints and the widths to
 * penAttrArray. followPointIndexes and reducedCounts hold one entry per full segment, and
 * StrokeCutter reads them afterwards.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

//---------------------------------------------------------------
//	Q2bInterpolator2 - 削減点列から二次ベジェ曲線列を求める。
//----------------------------------------------------------------
class Q2bInterpolator2 {

	List<Byte>    penAttr ;
	List<Integer> reducedCounts ;
	/**
	 * One entry per segment of realBezierPoints: the index in realReducedPoints of the reduced
	 * point the segment runs toward, so adjacent segments can share an index.
	 */
	List<Integer> followPointIndexes ;

	List<PointF> reducedPoints ;
	/**
	 * Visible part of the curve built by solve: on-curve points sit at even indices and control
	 * points at odd ones, so n segments take 2n + 1 points.
	 */
	List<PointF> bezierPoints ;
	/**
	 * Filled by solve with two bytes copied from penAttr, then the head and tail offsets, then one
	 * pen width per segment of bezierPoints.
	 */
	List<Number> penAttrArray ;

	List<PointF> realReducedPoints ;
	/**
	 * Full curve in the same even/odd layout as bezierPoints; a param k + t means fraction t of
	 * segment k.
	 */
	List<PointF> realBezierPoints ;

	int penAttrPos ;					// penAttr 先頭のすぐ後。

	HiddenPointsRecord hiddenHead ;		// 隠れ削減点可変レコード (5, 6) 処理用。
	HiddenPointsRecord hiddenTail ;		// 隠れ削減点可変レコード (7, 8) 処理用。

	double supplementAngle = 90 ;		// １本ベジェの分割位置判定角
	double equalitySupplementAngle = 90 ;	// ２本ベジェの分割位置判定角

	/**
	 * Builds realReducedPoints from three parts in order: the hidden head points, then
	 * reducedPoints without its first point when a head record exists and without its last when a
	 * tail record exists, then the hidden tail points.
	 */
	void createRealReducedPoints() {

		realReducedPoints = new ArrayList<>() ;
		penAttrPos = 0 ;

		// 可変削減点部分の情報をとりだす。
		byte header = penAttr.get(penAttrPos++).byteValue() ;

		// realReducedPoints の先頭に頭の隠れ点を挿入しておく。

		hiddenHead = null ;

		// A head record, if present, must follow the header byte directly; its size comes from its
		// magic, so the tail check below reads the byte that follows it.
		byte magic = penAttr.get(penAttrPos).byteValue() ;
		if(CI.isHiddenHeadRecord(magic)) {
			hiddenHead = new HiddenPointsRecord(penAttr, penAttrPos) ;
			penAttrPos += CI.hiddenRecordSize(magic) ;

			realReducedPoints.add(hiddenHead.point1) ;
			if(CI.isHiddenPoint2Record(magic)) {
				realReducedPoints.add(hiddenHead.point2) ;
			}
		}

		// hiddenTail を得る。

		hiddenTail = null ;

		// A tail record is looked for only after any head record, so penAttr is ordered header,
		// head, tail.
		magic = penAttr.get(penAttrPos).byteValue() ;
		if(CI.isHiddenTailRecord(magic)) {
			hiddenTail = new HiddenPointsRecord(penAttr, penAttrPos) ;
			penAttrPos += CI.hiddenRecordSize(magic) ;
		}

		// Example: 5 reduced points with both records give subList(1, 4), which keeps indices 1 to
		// 3.
		int startIndex = hiddenHead != null ? 1 : 0 ;
		int endIndex = reducedPoints.size() - 1 ;
		if(hiddenTail != null) endIndex-- ;

		realReducedPoints.addAll(reducedPoints.subList(startIndex, endIndex + 1)) ;

		if(hiddenTail != null) {
			realReducedPoints.add(hiddenTail.point1) ;
			if(CI.isHiddenPoint2Record(hiddenTail.magic)) {
				realReducedPoints.add(hiddenTail.point2) ;
			}
		}
	}

	//---------------------------------------------------------------
	//削減数を得る。
	//---------------------------------------------------------------

	int reducedCount(int segmentIndex) {

		// Per-segment bytes start three bytes past the hidden records; solve copies the two bytes
		// after penAttrPos, and StrokeCutter copies all three.
		int reductionNumbersPos = penAttrPos + 3 ;

		int index = reductionNumbersPos + segmentIndex ;
		byte reducedNo = index < penAttr.size() ? penAttr.get(index).byteValue() : 0 ;

		// The count sits in bits 2 to 5, giving 0 to 15, and a segment with no byte counts as 0.
		// Example: byte 0x2C gives (0x2C >> 2) & 0xF = 11.
		return (reducedNo >> 2) & 0xF ;
	}

	//---------------------------------------------------------------
	//Q2b算出。
	//
	// 実ベジェ点を算出して realBezierPoints に置く。

	void solveRealBezierPoints() {

		// Rebuilt on each call; every branch adds one followPointIndexes entry and one
		// reducedCounts entry per segment it appends.
		realBezierPoints = new ArrayList<>() ;

		reducedCounts = new ArrayList<>() ;
		followPointIndexes = new ArrayList<>() ;	// 続きの間引き点のインデックス。

		int reducedPointsNum = realReducedPoints.size() ;

		PointF start = null ;
		PointF mid = null ;
		PointF end = null ;

		realBezierPoints.add(realReducedPoints.get(0)) ;

		// 間引き点の数が２点の場合

		if(reducedPointsNum == 2) {
			// Two points give one straight segment whose control point is the chord midpoint.
			start = realReducedPoints.get(0) ;
			end = realReducedPoints.get(1) ;

			realBezierPoints.add(CI.im(start, end, 0.5f)) ;
			followPointIndexes.add(1) ;
			reducedCounts.add(reducedCount(0)) ;
		}
		// 間引き点数が３のとき。
		else if(reducedPointsNum == 3) {

			start = realReducedPoints.get(0) ;
			mid = realReducedPoints.get(1) ;
			end = realReducedPoints.get(2) ;

			// Three points give three segments: start to 0.8 of the first chord, then a segment
			// that uses mid as its control point, then 0.2 of the second chord to end; the inner
			// segment gets reduced count 0.
			realBezierPoints.add(CI.im(start, mid, 0.4f)) ;

			followPointIndexes.add(1) ;
			reducedCounts.add(reducedCount(0)) ;

			realBezierPoints.add(CI.im(start, mid, 0.8f)) ;
			realBezierPoints.add(mid) ;

			followPointIndexes.add(2) ;
			reducedCounts.add(0) ;

			realBezierPoints.add(CI.im(mid, end, 0.2f)) ;
			realBezierPoints.add(CI.im(mid, end, 0.6f)) ;

			followPointIndexes.add(2) ;
			reducedCounts.add(reducedCount(1)) ;
		}

		// 間引き点数が４以上のとき。
		else {

			// Each step adds the first chord's midpoint as a control point, then either a smoothed
			// on-curve point near mid or, at a sharp turn, a small corner segment that uses mid
			// itself as its control point.
			for(int i = 2 ; i < reducedPointsNum ; i++) {

				start = realReducedPoints.get(i - 2) ;
				mid   = realReducedPoints.get(i - 1) ;
				end   = realReducedPoints.get(i) ;

				// 前から (i - 1) の曲線を実数値間引き点インデックスとして算出。

				realBezierPoints.add(CI.im(start, mid, 0.5f)) ;

				// そして、間引き点インデックスを追加する。

				followPointIndexes.add(i - 1) ;
				// Segment i - 2 of the reduced polyline supplies the count for the segment along
				// that chord; corner segments get 0.
				reducedCounts.add(reducedCount(i - 2)) ;

				float l1 = (float)CI.dist(start, mid) ;
				float l2 = (float)CI.dist(mid, end) ;

				// 角度が大きいときは分割する。
				double supplementAA = CI.angle(start, mid, end) ;
				// Only the size of the turn matters, not its direction.
				if(supplementAA < 0) supplementAA = -supplementAA ;

				// d is 1/50 of the shorter chord, which keeps the corner segment small. Example:
				// l1 = 100 and l2 = 50 give d = 1, putting the on-curve points at 0.99 of start to
				// mid and at 0.02 of mid to end.
				if(supplementAA > equalitySupplementAngle) {

					float d ;
					if(l1 > l2) {
						d = l2 / 50 ;
					} else {
						d = l1 / 50 ;
					}

					realBezierPoints.add(CI.im(start, mid, (l1 - d) / l1)) ;
					realBezierPoints.add(mid) ;

					followPointIndexes.add(i) ;
					reducedCounts.add(0) ;

					realBezierPoints.add(CI.im(mid, end, d / l2)) ;
				} else if(supplementAA > supplementAngle) {

					// Fixed fractions 0.98 and 0.02 place the corner points whatever the chord
					// lengths are.
					realBezierPoints.add(CI.im(start, mid, 0.98f)) ;
					realBezierPoints.add(mid) ;

					followPointIndexes.add(i) ;
					reducedCounts.add(0) ;

					realBezierPoints.add(CI.im(mid, end, 0.02f)) ;
				} else {
					// Otherwise the on-curve point weights start, mid and end 1:2:1. Example: x
					// values of 0, 4 and 12 give (0 + 8 + 12) / 4 = 5.
					PointF avg = new PointF(
						(start.x + mid.x * 2 + end.x) / 4,
						(start.y + mid.y * 2 + end.y) / 4
					) ;
					realBezierPoints.add(avg) ;
				}
			}

			// The last chord's midpoint is the control point of the final segment, which ends at
			// the last reduced point added below.
			realBezierPoints.add(CI.im(mid, end, 0.5f)) ;
			followPointIndexes.add(reducedPointsNum - 1) ;
			reducedCounts.add(reducedCount(reducedPointsNum - 2)) ;
		}

		realBezierPoints.add(realReducedPoints.get(reducedPointsNum - 1)) ;
	}

	//-----------------------------------------------------------------------------
	//	計算を実行する。
	//
	//-----------------------------------------------------------------------------

	void solve() {

		// realReducedPoints と realBezierPoints を得る。

		createRealReducedPoints() ;
		// Order matters: solveRealBezierPoints reads realReducedPoints, and penAttrPos must
		// already point past the hidden records for reducedCount and for the byte copies below.
		solveRealBezierPoints() ;

		// Q2b 点リストをクリーンアップして、最初に、プロパティ配列を作る。

		bezierPoints.clear() ;

		penAttrArray.clear() ;

		for(int i = 0 ; i < 2 ; i++) {
			int index = penAttrPos + 1 + i ;
			penAttrArray.add(penAttr.get(index)) ;
		}

		float headParam = 0.0f ;	// penAttr に書き出す頭の隠れ点パラメータ。
		// The default end param is the segment count, computed in integers, so without a tail
		// record the visible span runs to the end of the curve.
		float tailParam = (realBezierPoints.size() - 1) / 2 ;

		// もし頭の隠れ点があったら取りだす。

		penAttrArray.add(0.0f) ;
		// Slots 2 and 3 hold the head and tail offsets; each stays 0 when its record is absent or
		// old-style.
		penAttrArray.add(0.0f) ;

		if(hiddenHead != null) {
			headParam = hiddenHead.param ;

			if(!CI.isHiddenOldRecord(hiddenHead.magic)) {		// 新規(CI)の時のみ。
				penAttrArray.set(2, hiddenHead.offset) ;
			}
		}

		// もし尾の隠れ点があったら取りだす。
		if(hiddenTail != null) {
			tailParam = hiddenTail.param ;

			if(!CI.isHiddenOldRecord(hiddenTail.magic)) {	// 新規(CI)のときのみ。
				penAttrArray.set(3, hiddenTail.offset) ;
			}
		}

		//-----------------------------------------------------------------------------
		//	点列を作り、それによる程よい細さを得る。
		//
		//-----------------------------------------------------------------------------

		int paramStartIndex = (int)headParam ;	// リアルベジェインデックス。
		int paramEndIndex   = (int)tailParam ;

		// パラメータが１の場合、最後のセグメントに含めるようにする。

		int maxReducedIndex = (realBezierPoints.size() - 1) / 2 ;

		// A param equal to the segment count names a segment that does not exist, so it moves into
		// the last segment with fraction 1. Example: 4 segments and tailParam 4.0 give index 3 and
		// t = 1.
		if(paramEndIndex >= maxReducedIndex) paramEndIndex = maxReducedIndex - 1 ;

		// 開始点と終点が同一な場合（一つのセグメントの中のパラメータ）。

		if(paramStartIndex == paramEndIndex) {
			// Both ends fall in one segment: the visible piece runs between the curve points at
			// the two fractions, with their midpoint as its control point.
			PointF start = realBezierPoints.get(2 * paramStartIndex) ;
			PointF mid   = realBezierPoints.get(2 * paramStartIndex + 1) ;
			PointF end   = realBezierPoints.get(2 * paramStartIndex + 2) ;

			PointF bezierStart = CI.bezier(start, mid, end, headParam - paramStartIndex) ;
			PointF bezierEnd   = CI.bezier(start, mid, end, tailParam - paramEndIndex) ;

			bezierPoints.add(bezierStart) ;
			bezierPoints.add(CI.im(bezierStart, bezierEnd, 0.5f)) ;
			bezierPoints.add(bezierEnd) ;

			int rcount = reducedCounts.get(paramStartIndex) ;

			double l1 = CI.dist(bezierStart, bezierEnd) + 1 ;
			double l2 = CI.dist(start, end) + 1 ;

			// Width is the reduced count halved plus 1, scaled by the piece's chord over the
			// segment's chord, each plus 1 so that a zero chord cannot divide by zero. Example:
			// count 4 and chords 9 and 19 give 3 * 10 / 20 = 1.5.
			double penWidth = (rcount / 2.0 + 1) * l1 / l2 ;

			penAttrArray.add(penWidth) ;

			return ;
		}

		// 開始セグメントが確定している場合は頭側を算出し、追加する。

		if(hiddenHead != null) {
			PointF start = realBezierPoints.get(2 * paramStartIndex) ;
			PointF mid   = realBezierPoints.get(2 * paramStartIndex + 1) ;
			PointF end   = realBezierPoints.get(2 * paramStartIndex + 2) ;

			PointF bezierStart = CI.bezier(start, mid, end, headParam - paramStartIndex) ;
			// Right half of the segment by de Casteljau: the new start is B(t) and the new control
			// lies on mid to end at t; the segment's end point arrives with the subList below.
			PointF bezierEnd   = CI.im(mid, end, headParam - paramStartIndex) ;

			bezierPoints.add(bezierStart) ;
			bezierPoints.add(bezierEnd) ;

			int rcount = reducedCounts.get(paramStartIndex) ;

			double l1 = CI.dist(bezierStart, end) + 1 ;
			double l2 = CI.dist(start, end) + 1 ;

			double penWidth = (rcount / 2.0 + 1) * l1 / l2 ;

			penAttrArray.add(penWidth) ;

			// The head segment is written, so the middle copy starts at the next segment.
			paramStartIndex++ ;
		}

		// 終了セグメントが確定している場合、尾側を算出する。

		if(hiddenTail != null) {
			// The tail segment is written after the middle copy, so it is dropped from that copy;
			// the copy's end bound 2 * paramEndIndex + 3 still includes the tail segment's start
			// point.
			paramEndIndex-- ;
		}

		// 途中のベジェリストを追加する。

		bezierPoints.addAll(realBezierPoints.subList(paramStartIndex * 2, paramEndIndex * 2 + 3)) ;

		for(int i = paramStartIndex ; i <= paramEndIndex ; i++) {
			// Untrimmed middle segments take their width from the reduced count alone.
			double penWidth = reducedCounts.get(i) / 2.0 + 1 ;
			penAttrArray.add(penWidth) ;
		}

		// 最後に尾側補間したベジェを追加する。

		if(hiddenTail != null) {
			// Uses the same clamp as paramEndIndex, and the fraction is capped at 1, so the left
			// half ends at the segment's end point at most.
			int ix = (int)(hiddenTail.param) ;
			if(ix >= maxReducedIndex) ix = maxReducedIndex - 1 ;

			float d = hiddenTail.param - ix ;
			if(d > 1.0f) d = 1.0f ;

			PointF start = realBezierPoints.get(2 * ix) ;
			PointF mid   = realBezierPoints.get(2 * ix + 1) ;
			PointF end   = realBezierPoints.get(2 * ix + 2) ;

			PointF bezierMid ;
			PointF bezierEnd ;

			// Left half by de Casteljau: the control lies on start to mid at d and the end is
			// B(d); the start point is already in bezierPoints from the middle copy.
			bezierMid = CI.im(start, mid, d) ;
			bezierEnd = CI.bezier(start, mid, end, d) ;

			bezierPoints.add(bezierMid) ;
			bezierPoints.add(bezierEnd) ;

			int rcount = reducedCounts.get(ix) ;

			double l1 = CI.dist(start, bezierEnd) + 1 ;
			double l2 = CI.dist(start, end) + 1 ;

			double penWidth = (rcount / 2.0 + 1) * l1 / l2 ;

			penAttrArray.add(penWidth) ;
		}
	}

	//-----------------------------------------------------------------------------
	//	隠れ点のオフセットを得る。
	//
	//-----------------------------------------------------------------------------

	float hiddenHeadOffset() {
		// Old-style records give no offset, which matches what solve writes into penAttrArray.
		return hiddenHead == null || CI.isHiddenOldRecord(hiddenHead.magic) ? 0 : hiddenHead.offset ;
	}

	float hiddenTailOffset() {
		return hiddenTail == null || CI.isHiddenOldRecord(hiddenTail.magic) ? 0 : hiddenTail.offset ;
	}
}

// End of Q2bi2
