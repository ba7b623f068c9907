package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.List;

//---------------------------------------------------------------
//	LineReducer - 入力点列を間引いて削減点列にする。
//
//	A point is kept when it lies at least MIN_DISTANCE from the point kept before it; the first
//	and last points are always kept. Results are appended to the lists the caller hands in:
//	- reducedPoints: the kept points;
//	- segmentAttr: 2 bits an edge, 4 edges a byte, lowest first: 3 where the edge ends at a
//	  corner (a turn over 90 degrees), else 2;
//	- penAttr (only when not null): a header, 3 bytes (0, the dwell at the start and at the end
//	  in 10 ms units up to 127), then one byte an edge with the number of input points dropped
//	  on it (up to 15) in bits 2 to 5. Slow writing drops more points.
//---------------------------------------------------------------

public class LineReducer {

	static final float MIN_DISTANCE = 4.0f ;

	/** Seconds between input points when no times are given. */
	public float deltaOfInputTime = 0.0001f ;

	public List<PointF> reducedPoints ;
	public List<Byte>   segmentAttr ;
	public List<Byte>   penAttr ;

	public void reducePoints(List<PointF> pts) {
		reducePoints(pts, null) ;
	}

	/**
	 * @param timesMs input time of each point in ms, or null
	 */
	public void reducePoints(List<PointF> pts, List<Long> timesMs) {
		int n = pts.size() ;
		if(n == 0) return ;

		int first = reducedPoints.size() ;
		int[] kept = new int[n] ;
		int k = 0 ;
		kept[k++] = 0 ;
		for(int i = 1 ; i < n ; i++) {
			boolean far = CI.dist(pts.get(kept[k - 1]), pts.get(i)) >= MIN_DISTANCE ;
			if(i == n - 1 && !far && k > 1) {
				kept[k - 1] = i ;		// 最後の点は必ず残す。
			} else if(far || i == n - 1) {
				kept[k++] = i ;
			}
		}
		for(int i = 0 ; i < k ; i++) {
			PointF p = pts.get(kept[i]) ;
			reducedPoints.add(new PointF(p.x, p.y)) ;
		}

		// セグメント属性
		int edges = k - 1 ;
		for(int e = 0 ; e < edges ; e++) {
			int range = 2 ;
			if(e + 2 < k && Math.abs(CI.angle(pts.get(kept[e]), pts.get(kept[e + 1]), pts.get(kept[e + 2]))) > 90) range = 3 ;
			int index = first + e ;
			if(segmentAttr.size() <= index / 4) segmentAttr.add((byte)0) ;
			int b = segmentAttr.get(index / 4) | (range << (index % 4 * 2)) ;
			segmentAttr.set(index / 4, (byte)b) ;
		}

		if(penAttr == null) return ;

		penAttr.add((byte)0xF0) ;
		penAttr.add((byte)0) ;
		penAttr.add(dwell(pts, timesMs, 0, 1)) ;
		penAttr.add(dwell(pts, timesMs, n - 1, -1)) ;
		for(int e = 0 ; e < edges ; e++) {
			int dropped = Math.min(15, kept[e + 1] - kept[e] - 1) ;
			penAttr.add((byte)(dropped << 2)) ;
		}
	}

	//---------------------------------------------------------------
	//	端点から MIN_DISTANCE 以内に留まった時間（10 ms 単位）。
	//---------------------------------------------------------------

	private byte dwell(List<PointF> pts, List<Long> timesMs, int end, int step) {
		int i = end ;
		while(i + step >= 0 && i + step < pts.size() && CI.dist(pts.get(end), pts.get(i + step)) < MIN_DISTANCE) i += step ;
		double ms = timesMs != null ? Math.abs(timesMs.get(i) - timesMs.get(end)) : Math.abs(i - end) * deltaOfInputTime * 1000 ;
		return (byte)Math.min(127, Math.round(ms / 10)) ;
	}
}
