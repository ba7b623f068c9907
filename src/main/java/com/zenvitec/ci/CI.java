package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.List;

//---------------------------------------------------------------
//	CI - 幾何計算と隠れ削減点レコードの補助関数。
//
//	A quadratic Bezier chain is held as [P0, C1, P1, C2, P2, ...]: segment k uses indexes 2k,
//	2k+1 and 2k+2. A global parameter p means segment (int)p at local t = p - (int)p.
//---------------------------------------------------------------

public class CI {

	// 隠れ削減点レコードのマジック。5, 7: 一点、6, 8: 二点。3, 4 はオフセットを持たない旧形式。
	static final int OLD_HEAD = 3 ;
	static final int OLD_TAIL = 4 ;

	//---------------------------------------------------------------
	//	幾何
	//---------------------------------------------------------------

	/** a + (b - a) t, as a new point. */
	public static PointF im(PointF a, PointF b, float t) {
		return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t) ;
	}

	public static double dist(PointF a, PointF b) {
		return Math.hypot(b.x - a.x, b.y - a.y) ;
	}

	/**
	 * The signed turn at b from a-b to b-c, in degrees: 0 on a straight line, +-180 for a
	 * reversal.
	 */
	public static double angle(PointF a, PointF b, PointF c) {
		double ux = b.x - a.x, uy = b.y - a.y ;
		double vx = c.x - b.x, vy = c.y - b.y ;
		return Math.toDegrees(Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy)) ;
	}

	/** The point at t on one quadratic segment. */
	public static PointF bezier(PointF p0, PointF p1, PointF p2, float t) {
		float s = 1 - t ;
		return new PointF(s * s * p0.x + 2 * s * t * p1.x + t * t * p2.x,
				s * s * p0.y + 2 * s * t * p1.y + t * t * p2.y) ;
	}

	/** The point at global parameter p on a chain; p at the segment count is the chain's end. */
	public static PointF bezier(List<PointF> chain, float p) {
		int n = (chain.size() - 1) / 2 ;
		int i = (int)p ;
		float t = p - i ;
		if(i >= n) {
			i = n - 1 ;
			t = 1 ;
		}
		return bezier(chain.get(2 * i), chain.get(2 * i + 1), chain.get(2 * i + 2), t) ;
	}

	/** The t in [0, 1] of the point of the segment nearest to p. */
	public static float nearestParamOnBezier(PointF p, PointF p0, PointF p1, PointF p2) {
		final int steps = 32 ;
		float best = 0 ;
		double bestDist = Double.MAX_VALUE ;
		for(int i = 0 ; i <= steps ; i++) {
			float t = (float)i / steps ;
			double d = dist(p, bezier(p0, p1, p2, t)) ;
			if(d < bestDist) {
				bestDist = d ;
				best = t ;
			}
		}
		// 近傍を三分探索で詰める。
		float lo = Math.max(0, best - 1f / steps) ;
		float hi = Math.min(1, best + 1f / steps) ;
		for(int i = 0 ; i < 40 ; i++) {
			float m1 = lo + (hi - lo) / 3 ;
			float m2 = hi - (hi - lo) / 3 ;
			if(dist(p, bezier(p0, p1, p2, m1)) < dist(p, bezier(p0, p1, p2, m2))) hi = m2 ;
			else lo = m1 ;
		}
		return (lo + hi) / 2 ;
	}

	//---------------------------------------------------------------
	//	隠れ削減点レコード
	//---------------------------------------------------------------

	public static boolean isHiddenHeadRecord(int magic) {
		return magic == 5 || magic == 6 || magic == OLD_HEAD ;
	}

	public static boolean isHiddenTailRecord(int magic) {
		return magic == 7 || magic == 8 || magic == OLD_TAIL ;
	}

	/** Records that carry point2. */
	public static boolean isHiddenPoint2Record(int magic) {
		return magic == 6 || magic == 8 ;
	}

	/** Records of the old format, which carry no offset. */
	public static boolean isHiddenOldRecord(int magic) {
		return magic == OLD_HEAD || magic == OLD_TAIL ;
	}

	/** Bytes of a record, the magic included: param, offset (not in old records), points. */
	public static int hiddenRecordSize(int magic) {
		return 1 + 4 + (isHiddenOldRecord(magic) ? 0 : 4) + 8 + (isHiddenPoint2Record(magic) ? 8 : 0) ;
	}
}
