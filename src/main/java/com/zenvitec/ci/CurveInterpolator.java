package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

//---------------------------------------------------------------
//	CurveInterpolator - 削減点列を 2n+1 の二次ベジェ曲線列にする。
//
//	The same curve as Q2bInterpolator's for a stroke without pen attributes: the edge midpoints
//	are the joints, the reduced points the control points, and the curve is split at corners.
//---------------------------------------------------------------

public class CurveInterpolator {

	public List<PointF> bezierPoints ;
	/** Seconds between input points; the curve doesn't depend on it. */
	public float deltaOfInputTime ;

	private List<PointF> reducedPoints ;

	/**
	 * The list is kept by reference, so it may be filled before solve(). The corners are found
	 * from the points, so segmentAttr isn't read.
	 */
	public void init(List<PointF> reducedPoints, List<Byte> segmentAttr) {
		this.reducedPoints = reducedPoints ;
	}

	public void solve() {
		bezierPoints.clear() ;
		if(reducedPoints.size() < 2) return ;

		Q2bInterpolator2 ip = new Q2bInterpolator2() ;
		ip.reducedPoints = reducedPoints ;
		ip.penAttr = new ArrayList<>() ;
		ip.penAttr.add((byte)0xF0) ;
		for(int i = 0 ; i < 3 ; i++) ip.penAttr.add((byte)0) ;
		ip.penAttrArray = new ArrayList<>() ;
		ip.bezierPoints = bezierPoints ;
		ip.solve() ;
	}
}
