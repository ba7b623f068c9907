package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.List;

//---------------------------------------------------------------
//	Q2bInterpolator - 削減点列から二次ベジェ曲線列を求める（公開版）。
//
//	The caller fills the lists before solve(); the work is Q2bInterpolator2's, so both give the
//	same bezierPoints for the same input.
//---------------------------------------------------------------

public class Q2bInterpolator {

	public List<PointF> reducedPoints ;
	public List<Byte>   segmentAttr ;
	public List<Byte>   penAttr ;
	public List<Number> penAttrArray ;
	public List<PointF> bezierPoints ;

	public void solve() {
		Q2bInterpolator2 ip = new Q2bInterpolator2() ;
		ip.reducedPoints = reducedPoints ;
		ip.penAttr = penAttr ;
		ip.penAttrArray = penAttrArray ;
		ip.bezierPoints = bezierPoints ;
		ip.solve() ;
	}
}
