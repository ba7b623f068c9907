/*
 * Cuts the stretch of a stroke between two visible curve params into a new stroke whose ends
 * become hidden point records. It also transforms or scales the hidden data of stored strokes. cut
 * first runs a Q2bInterpolator2 over the shared reducedPoints and penAttr, and maps the params
 * from the visible curve onto the full curve. It then writes the head and tail records, the
 * per-segment pen bytes, the segment attributes and the new end points. Segment attributes are
 * packed two bits per segment, four to a byte. The crayon record's hidden length grows by the arc
 * length removed from the front.
 */
package com.zenvitec.ci;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

//-----------------------------------------------------------------------
//	StrokeCutter
//	  ストロークを切り出す。合成クレヨンストロークも切り出せるようにする。
//-----------------------------------------------------------------------

public class StrokeCutter {

	public List<PointF>	reducedPoints ;
	public List<Byte>	penAttr ;
	public List<Byte>	segmentAttr ;
	public String		crayonStrokeRecord ;

	public List<PointF>	cuttedReducedPoints ;
	public List<Byte>	cuttedSegmentAttr ;
	public List<Byte>	cuttedPenAttr ;
	public String		cuttedCrayonStrokeRecord ;

	/**
	 * Built anew on each cut call; every param conversion below reads its lists.
	 */
	Q2bInterpolator2 ip ;

	//---------------------------------------------------------------
	//	Q2bInterpolator を作る。
	//
	//---------------------------------------------------------------

	void setupInterpolator() {

		ip = new Q2bInterpolator2() ;

		// The lists are assigned by reference, so solve reads the caller's data directly.
		ip.reducedPoints = reducedPoints ;
		ip.penAttr = penAttr ;

		ip.bezierPoints = new ArrayList<>() ;
		ip.penAttrArray = new ArrayList<>() ;

		ip.solve() ;
	}

	//---------------------------------------------------------------
	//	実ベジェ上の最近傍パラメータを得る。
	//
	//---------------------------------------------------------------

	float nearestParamOnRealBezier(PointF p, int i) {

		// Segment i of the full curve occupies three consecutive entries; the result is the param
		// CI.nearestParamOnBezier finds for p on that one segment.
		PointF bp0 = ip.realBezierPoints.get(2 * i) ;
		PointF bp1 = ip.realBezierPoints.get(2 * i + 1) ;
		PointF bp2 = ip.realBezierPoints.get(2 * i + 2) ;

		return CI.nearestParamOnBezier(p, bp0, bp1, bp2) ;
	}

	//---------------------------------------------------------------
	//	Q2b 実数のパラメータを reducedPoints の実数 index に変換する。
	//---------------------------------------------------------------

	float convertParam(float p) {

		// Visible and full params differ only in the segments the hidden records trimmed, so the
		// point q is computed first and projected back onto the full segment when it lies in one
		// of them.
		PointF q = CI.bezier(ip.bezierPoints, p) ;

		if(ip.hiddenHead != null) {
			int index = (int)ip.hiddenHead.param ;

			// Visible segment 0 is full segment int(head param). Example: head param 2.3 and p =
			// 0.5 give 2.5, which lies in trimmed segment 2, so the result is 2 plus the
			// projection of q.
			p += index ;

			if(index == (int)p) {
				return index + nearestParamOnRealBezier(q, index) ;
			}
		}

		if(ip.hiddenTail != null) {

			int index = (int)ip.hiddenTail.param ;
			// Same clamp as solve: a tail param equal to the segment count belongs to the last
			// segment.
			if(index == (ip.realBezierPoints.size() - 1) / 2) index-- ;

			// Any p in or past the tail segment is replaced by its projection onto that segment.
			if(index <= (int)p) {
				p = index + nearestParamOnRealBezier(q, index) ;
			}
		}

		return p ;
	}

	//---------------------------------------------------------------
	//	セグメント属性を作る。
	//
	//---------------------------------------------------------------

	void putSegmentAttr(int index, int range) {

		// Two bits per segment, four segments per byte. Example: index 6 writes bits 4 and 5 of
		// byte 1.
		int e = index / 4 ;

		// Only one byte is appended, so indices must arrive in increasing order from 0, as the
		// loop in cut supplies them.
		if(cuttedSegmentAttr.size() <= e) {
			cuttedSegmentAttr.add((byte)0) ;
		}

		int p = index % 4 ;

		byte b = cuttedSegmentAttr.get(e).byteValue() ;
		// The two bits are cleared before the OR; a range above 3 would spill into the next
		// segment's bits.
		b = (byte)(b & (~(3 << (p * 2)))) ;
		b = (byte)(b | (range << (p * 2))) ;
		cuttedSegmentAttr.set(e, b) ;
	}

	int segmentAttr(int segmentIndex) {

		int e = segmentIndex / 4 ;
		int p = segmentIndex % 4 ;

		// Segments beyond the stored bytes read as range 2.
		if(e >= segmentAttr.size()) return 2 ;

		byte b = segmentAttr.get(e).byteValue() ;
		int range = (b >> (p * 2)) & 3 ;

		return range ;
	}

	//---------------------------------------------------------------
	//	offset を得る。
	//---------------------------------------------------------------

	float offset(double p) {

		float length = 0 ;

		int i = 0 ;

		// Length is measured along the chords between on-curve points, not along the curves.
		// Example: p = 2.5 adds chords 0 and 1 plus half of chord 2, and p = 0 gives 0.
		while(p > 1) {
			length += CI.dist(ip.bezierPoints.get(i), ip.bezierPoints.get(i + 2)) ;
			i += 2 ;
			p -= 1 ;
		}

		PointF start = ip.bezierPoints.get(i) ;
		PointF end   = ip.bezierPoints.get(i + 2) ;

		length += CI.dist(start, end) * p ;

		return length ;
	}

	//---------------------------------------------------------------
	//	合成クレヨンストロークレコードを作る。
	//---------------------------------------------------------------

	void createCrayonStrokeRecord(float startParam) {

		// The record passes through unchanged when there is none or when the cut starts at the
		// visible start.
		cuttedCrayonStrokeRecord = crayonStrokeRecord ;

		if(crayonStrokeRecord != null && startParam != 0) {

			// The fields are tag, series start and hidden length. The result keeps the series start
			// and adds the arc length up to startParam.
			String[] parts = crayonStrokeRecord.split(",") ;

			int seriesStart = Integer.parseInt(parts[1]) ;

			double hiddenOffset= Double.parseDouble(parts[2]) ;

			int index = (int)startParam ;

			for(int i = 0 ; i < index ; i++) {
				PointF start = ip.bezierPoints.get(i * 2) ;
				PointF mid =   ip.bezierPoints.get(i * 2 + 1) ;
				PointF end =   ip.bezierPoints.get(i * 2 + 2) ;

				// Unlike offset, this adds the curve length of each whole visible segment before
				// startParam, then the partial length inside the segment that contains it.
				hiddenOffset += CrayonDrawer.bezierDist(start, mid, end, 0, 1) ;
			}

			PointF start = ip.bezierPoints.get(2 * index) ;
			PointF mid =   ip.bezierPoints.get(2 * index + 1) ;
			PointF end =   ip.bezierPoints.get(2 * index + 2) ;

			hiddenOffset += CrayonDrawer.bezierDist(start, mid, end, 0, startParam - index) ;

			// The result takes the tag C0 whatever the input tag was.
			cuttedCrayonStrokeRecord = "C0" + "," + seriesStart + "," + hiddenOffset ;
		}
	}

	//---------------------------------------------------------------
	//	二つのパラメータ間をカットして、
	// cuttedReducedPoints, cuttedPenAttr を得る。
	//---------------------------------------------------------------

	public void cut(float startParam, float endParam) {

		// Q2b を得る。

		setupInterpolator() ;

		// reducedPoints n 頭データ・切り出し版をとりだす。

		cuttedReducedPoints = new ArrayList<>() ;

		if(segmentAttr != null) {
			cuttedSegmentAttr = new ArrayList<>() ;
		}
		cuttedPenAttr = new ArrayList<>() ;

		// 合成クレヨンストロークレコードを得る。

		createCrayonStrokeRecord(startParam) ;

		// pen attribute ヘッダを作る。

		cuttedPenAttr.add((byte)0xF0) ;

		// 指定されたパラメータを可変隠れ点レコードに。

		float sParam = convertParam(startParam) ;
		// Both params are now in full-curve terms, so startParamInt is a full segment index.
		float eParam = convertParam(endParam) ;

		int startParamInt = (int)sParam ;

		// 開始セグメントの次の reducedPoint の Index(reducedPoints におけるもの)。

		int startSegmentNextIndex0 = ip.followPointIndexes.get(startParamInt) ;

		// 開始側の隠れ点となる reducedPoint のインデックス。
		int startSegmentIndex = startSegmentNextIndex0 - 1 ;


		// The head record starts as magic 5, holding the fraction within the start segment; magic
		// 6 replaces it below when a reduced point lies before the start.
		HiddenPointsRecord hp = new HiddenPointsRecord() ;

		hp.magic = 5 ;
		hp.param = sParam - startParamInt ;

		// The head offset accumulates: the old head offset plus the chord length of the visible
		// part cut away.
		hp.offset = ip.hiddenHeadOffset() + offset(startParam) ;

		// 終了セグメント n reducedPoints におけるインデックスをとりだす。

		int endParamInt = (int)eParam ;
		// An end param equal to the segment count moves into the last segment.
		if(endParamInt == ip.followPointIndexes.size()) {
			endParamInt-- ;
		}

		int endSegmentNextIndex0 = ip.followPointIndexes.get(endParamInt) ;

		// When the start and end segments run toward the same reduced point, the start moves back
		// one point if one remains, so the two follow points differ.
		if(startSegmentNextIndex0 == endSegmentNextIndex0 && startSegmentNextIndex0 > 1) {
			startSegmentNextIndex0-- ;
			startSegmentIndex-- ;
		}

		// 最初の位置が本当の開始でない場合。

		if(startSegmentIndex != 0) {
			// Magic 6 keeps two hidden points, so the hidden start steps back one point and the
			// head param moves one segment later.
			hp.magic = 6 ;
			startSegmentIndex-- ;

			hp.param += 1 ;
		}

		// A previous segment with the same follow point, as at a split corner, adds one more to
		// the head param.
		if(startParamInt != 0 && startSegmentNextIndex0 == ip.followPointIndexes.get(startParamInt - 1)) {

			hp.param += 1 ;
		}

		// The start segment lands at this index in the new stroke's full curve, and the tail param
		// is shifted by it.
		int headParamInt = (int)hp.param ;

		// 頭の隠れ点レコードを cuttedPenAttr に置く。

		hp.point1 = ip.realReducedPoints.get(startSegmentIndex) ;
		if(CI.isHiddenPoint2Record(hp.magic)) {
			hp.point2 = ip.realReducedPoints.get(startSegmentIndex + 1) ;
		}

		hp.toBytes(cuttedPenAttr) ;

		// 尾の隠れ点レコードを cuttedPenAttr に置く。

		int endSegmentIndex = ip.followPointIndexes.get(endParamInt) - 1 ;

		// 終了セグメントの次の reducedPoint の index

		int nextSegmentNextReducedIndex = endSegmentIndex + 1 ;

		// 隠れ点として使う最後の reducedPoint の index
		int lastHiddenIndex = nextSegmentNextReducedIndex ;

		hp.magic = 7 ;
		// Example: sParam 3.4 with head param 1.4 and eParam 5.7 give 5.7 - 3 + 1 = 3.7.
		hp.param = eParam - startParamInt + headParamInt ;
		// The tail offset adds the chord length of the visible part after endParam, taken as the
		// whole chord length minus the length up to endParam.
		hp.offset = ip.hiddenTailOffset() + offset((ip.bezierPoints.size() - 1) / 2) - offset(endParam) ;

		// hp に対する残りの点を復帰させる。

		hp.point1 = ip.realReducedPoints.get(nextSegmentNextReducedIndex) ;

		// A second tail point is kept when the follow point is not the last full reduced point,
		// which gives magic 8 and extends lastHiddenIndex.
		if(nextSegmentNextReducedIndex != ip.realReducedPoints.size() - 1) {
			hp.magic = 8 ;

			lastHiddenIndex = nextSegmentNextReducedIndex + 1 ;
			hp.point2 = ip.realReducedPoints.get(lastHiddenIndex) ;
		}

		hp.toBytes(cuttedPenAttr) ;

		// pen attr arrary をそのまま取り出して、置き換える。

		cuttedPenAttr.add(ip.penAttr.get(ip.penAttrPos)) ;
		// The three bytes after the hidden records are copied as they are, then one per-segment
		// byte per reduced interval kept, using 0 where penAttr has no byte, which reducedCount
		// also reads as 0.
		cuttedPenAttr.add(ip.penAttr.get(ip.penAttrPos + 1)) ;
		cuttedPenAttr.add(ip.penAttr.get(ip.penAttrPos + 2)) ;

		for(int i = startSegmentIndex ; i < lastHiddenIndex ; i++) {
			int index = ip.penAttrPos + 3 + i ;

			byte b ;
			if(index >= ip.penAttr.size()) {
				b = 0 ;
			} else {
				b = ip.penAttr.get(index).byteValue() ;
			}

			cuttedPenAttr.add(b) ;
		}

		// segmentAttr を置く。

		if(segmentAttr != null) {

			int startSegmentIndexBase = startSegmentNextIndex0 - 1 ;
			// A two-point head record puts one more point before the kept points in
			// realReducedPoints than reducedPoints has, so segment indices shift back by one.
			if(ip.hiddenHead != null && CI.isHiddenPoint2Record(ip.hiddenHead.magic)) {
				startSegmentIndexBase-- ;
			}

			// Attributes are written from index 0 upward, which putSegmentAttr needs.
			for(int i = 0 ; i < endSegmentIndex - startSegmentNextIndex0 + 2 ; i++) {
				putSegmentAttr(i, segmentAttr(i + startSegmentIndexBase)) ;
			}
		}

		// パラメータ点を cuttedReducedPoints に追加する。

		cuttedReducedPoints.add(CI.bezier(ip.realBezierPoints, sParam)) ;

		// セグメント全体を追加する。

		cuttedReducedPoints.addAll(ip.realReducedPoints.subList(startSegmentNextIndex0, nextSegmentNextReducedIndex)) ;

		// 最後の点を追加する。

		cuttedReducedPoints.add(CI.bezier(ip.realBezierPoints, eParam)) ;
	}

	//---------------------------------------------------------------
	//	行列をかけるユーティリティ。
	//
	//---------------------------------------------------------------

	static void applyMatrix(PointF p, Matrix matrix) {

		// Matrix.mapPoints works on a float array, so the point is copied into it and the mapped
		// values are written back into p.
		float[] points = new float[2] ;
		points[0] = p.x ;
		points[1] = p.y ;

		matrix.mapPoints(points) ;

		p.x = points[0] ;
		p.y = points[1] ;
	}

	//---------------------------------------------------------------
	//	クレヨンストロークレコードを拡大縮小する。
	//---------------------------------------------------------------

	public static String scaleCrayonStrokeRecord(String crayonStrokeRecord, double scaleX) {

		// Only the third comma field, the hidden length, is scaled; the first two pass through as
		// text.
		String[] parts = crayonStrokeRecord.split(",") ;

		double hiddenLength = Double.parseDouble(parts[2]) ;
		return parts[0] + "," + parts[1] + "," + hiddenLength * scaleX ;
	}

	//---------------------------------------------------------------
	//	PEN attr リストの隠れ点に行列をかける。
	//
	//---------------------------------------------------------------

	public static void penAttrDataApplyMatrix(List<Byte> penAttrData, Matrix matrix) {

		// Byte 0 is the header, and the records follow from index 1, as in
		// createRealReducedPoints.
		int headPos = 0 ;

		byte header = penAttrData.get(headPos++).byteValue() ;

		byte magic = penAttrData.get(headPos).byteValue() ;
		if(CI.isHiddenHeadRecord(magic)) {
			HiddenPointsRecord hp = new HiddenPointsRecord(penAttrData, headPos) ;

			applyMatrix(hp.point1, matrix) ;
			if(CI.isHiddenPoint2Record(magic)) {
				applyMatrix(hp.point2, matrix) ;
			}

			// Re-serialized bytes overwrite the record in place, and headPos ends after them,
			// which is where the tail record is read; this relies on toBytes writing as many bytes
			// as the record occupied.
			List<Byte> bytes = new ArrayList<>() ;
			hp.toBytes(bytes) ;

			for(Byte b: bytes) {
				penAttrData.set(headPos++, b) ;
			}
		}

		magic = penAttrData.get(headPos).byteValue() ;

		if(CI.isHiddenTailRecord(magic)) {

			HiddenPointsRecord hp = new HiddenPointsRecord(penAttrData, headPos) ;

			applyMatrix(hp.point1, matrix) ;
			if(CI.isHiddenPoint2Record(magic)) {
				applyMatrix(hp.point2, matrix) ;
			}

			List<Byte> bytes = new ArrayList<>() ;
			hp.toBytes(bytes) ;

			for(Byte b: bytes) {
				penAttrData.set(headPos++, b) ;
			}
		}
	}
}

// End of StrokeCutter
