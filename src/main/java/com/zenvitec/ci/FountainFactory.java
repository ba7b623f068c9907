package com.zenvitec.ci;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

//---------------------------------------------------------------
//	FountainFactory - Ｎ筆の輪郭を作る。
//
//	A filled outline along bezierPoints. Its width is penWidth times highDensityFatness times:
//	- the segment's factor penAttrArray[4 + k] relative to their mean (slower writing drops more
//	  points and leaves more ink), blended across the joints;
//	- the begin profile (mu when the pen dwelt at the start, penAttrArray[0], else mu0) over
//	  weakCouplingDistance from the start, the end profile (omega / omega0, dwell
//	  penAttrArray[1]) over weakCouplingDistance before the end, and the tail profile (nu / nu0)
//	  over strongCouplingDistance before the end.
//	A profile's value is the width factor at the stroke's end, reaching 1 at the zone's end; its
//	Rate scales the zone's length and its Delta adds to the value per 100 ms of dwell (times
//	scaleOfInputTime). Unset (negative) values leave the width alone. The distances count from
//	the original ends of a cut stroke (the offsets penAttrArray[2] and [3]).
//---------------------------------------------------------------

public class FountainFactory {

	static final int STEPS = 8 ;

	public List<PointF> bezierPoints ;
	public List<Number> penAttrArray ;

	public float strongCouplingDistance = 5 ;
	public float weakCouplingDistance = 20 ;
	public float scaleOfInputTime = 1 ;
	public float highDensityFatness = 1 ;
	public float penWidth = 1 ;

	public float mu = -1, muRate = -1, muDelta = -1 ;				// 始筆・停留
	public float mu0 = -1, mu0Rate = -1, mu0Delta = -1 ;			// 始筆・運筆
	public float nu = -1, nuRate = -1, nuDelta = -1 ;				// 払い・停留
	public float nu0 = -1, nu0Rate = -1, nu0Delta = -1 ;			// 払い・運筆
	public float omega = -1, omegaRate = -1, omegaDelta = -1 ;		// 終筆・停留
	public float omega0 = -1, omega0Rate = -1, omega0Delta = -1 ;	// 終筆・運筆

	/**
	 * @return the outline, or null for less than one segment
	 */
	public Path createPath() {
		int n = bezierPoints == null ? 0 : (bezierPoints.size() - 1) / 2 ;
		if(n < 1) return null ;

		// セグメントごとの太さ係数（平均で正規化）。
		double[] w = new double[n] ;
		double sum = 0 ;
		for(int k = 0 ; k < n ; k++) {
			w[k] = penAttrArray != null && penAttrArray.size() > 4 + k ? penAttrArray.get(4 + k).doubleValue() : 1 ;
			sum += w[k] ;
		}
		for(int k = 0 ; k < n ; k++) w[k] = w[k] * n / sum ;

		// 曲線上の点、太さ係数、始点からの長さ。
		List<PointF> pts = new ArrayList<>() ;
		List<Double> rel = new ArrayList<>() ;
		List<Double> arc = new ArrayList<>() ;
		double length = 0 ;
		for(int k = 0 ; k < n ; k++) {
			double w0 = k == 0 ? w[0] : (w[k - 1] + w[k]) / 2 ;
			double w1 = k == n - 1 ? w[n - 1] : (w[k] + w[k + 1]) / 2 ;
			for(int j = k == 0 ? 0 : 1 ; j <= STEPS ; j++) {
				float t = (float)j / STEPS ;
				PointF p = CI.bezier(bezierPoints.get(2 * k), bezierPoints.get(2 * k + 1), bezierPoints.get(2 * k + 2), t) ;
				if(!pts.isEmpty()) length += CI.dist(pts.get(pts.size() - 1), p) ;
				pts.add(p) ;
				rel.add(w0 + (w1 - w0) * t) ;
				arc.add(length) ;
			}
		}

		double headOffset = attr(2), tailOffset = attr(3) ;
		double dwellStart = attr(0) * 10 * scaleOfInputTime ;
		double dwellEnd = attr(1) * 10 * scaleOfInputTime ;
		float fat = highDensityFatness > 0 ? highDensityFatness : 1 ;

		int m = pts.size() ;
		float[] lx = new float[m], ly = new float[m], rx = new float[m], ry = new float[m] ;
		for(int i = 0 ; i < m ; i++) {
			double fromStart = arc.get(i) + headOffset ;
			double toEnd = length - arc.get(i) + tailOffset ;
			double f = rel.get(i) ;
			f *= dwellStart > 0 ? zone(fromStart, mu, muRate, muDelta, dwellStart, weakCouplingDistance)
					: zone(fromStart, mu0, mu0Rate, mu0Delta, 0, weakCouplingDistance) ;
			f *= dwellEnd > 0 ? zone(toEnd, omega, omegaRate, omegaDelta, dwellEnd, weakCouplingDistance)
					: zone(toEnd, omega0, omega0Rate, omega0Delta, 0, weakCouplingDistance) ;
			f *= dwellEnd > 0 ? zone(toEnd, nu, nuRate, nuDelta, dwellEnd, strongCouplingDistance)
					: zone(toEnd, nu0, nu0Rate, nu0Delta, 0, strongCouplingDistance) ;
			float half = (float)(penWidth / 2 * fat * f) ;

			PointF a = pts.get(Math.max(0, i - 1)), b = pts.get(Math.min(m - 1, i + 1)) ;
			double d = CI.dist(a, b) ;
			float nx = d > 0 ? (float)(-(b.y - a.y) / d) : 0 ;
			float ny = d > 0 ? (float)((b.x - a.x) / d) : 1 ;
			PointF p = pts.get(i) ;
			lx[i] = p.x + nx * half ;
			ly[i] = p.y + ny * half ;
			rx[i] = p.x - nx * half ;
			ry[i] = p.y - ny * half ;
		}

		Path path = new Path() ;
		path.moveTo(lx[0], ly[0]) ;
		for(int i = 1 ; i < m ; i++) path.lineTo(lx[i], ly[i]) ;
		for(int i = m - 1 ; i >= 0 ; i--) path.lineTo(rx[i], ry[i]) ;
		path.close() ;
		return path ;
	}

	private double attr(int index) {
		return penAttrArray != null && penAttrArray.size() > index ? penAttrArray.get(index).doubleValue() : 0 ;
	}

	//---------------------------------------------------------------
	//	端からの距離 d における太さ係数。
	//---------------------------------------------------------------

	static double zone(double d, float value, float rate, float delta, double dwellMs, float length) {
		if(value < 0) return 1 ;
		double v = value + (delta > 0 ? delta * dwellMs / 100 : 0) ;
		double len = length * (rate > 0 ? rate : 1) ;
		if(d >= len || len <= 0) return 1 ;
		return v + (1 - v) * d / len ;
	}
}
