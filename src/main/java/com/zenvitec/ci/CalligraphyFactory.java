package com.zenvitec.ci;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

//---------------------------------------------------------------
//	CalligraphyFactory - 平たいペン先をベジェ曲線列に沿って動かした形状を作る。
//
//	The nib runs from each curve point p to p + penWidth (cos a, -sin a), a = penAngle in degrees,
//	and is penWidth / penRate thick. Segments from roiStart on are swept on each solve(), which
//	then moves roiStart past them. type 0 gathers everything in shapes[0]; type 1 makes one
//	shape a segment.
//---------------------------------------------------------------

public class CalligraphyFactory {

	static final int STEPS = 8 ;		// セグメントあたりの分割数。

	public float penAngle = 45 ;
	public float penRate = 2 ;			// ペン先の長さと厚みの比。
	public float penWidth = 1 ;
	public int type = 0 ;				// 線の種類
	public int roiStart = 0 ;
	public List<Path> shapes = new ArrayList<>() ;

	private List<PointF> bezierPoints ;

	public void init(List<PointF> bezierChain) {
		bezierPoints = bezierChain ;
	}

	public void roiReset() {
		roiStart = 0 ;
		shapes = new ArrayList<>() ;
	}

	public void solve() {
		int n = (bezierPoints.size() - 1) / 2 ;
		double a = Math.toRadians(penAngle) ;
		float nx = (float)(penWidth * Math.cos(a)) ;
		float ny = (float)(-penWidth * Math.sin(a)) ;
		float thick = penRate > 0 ? penWidth / penRate : 0 ;
		// ペン先の厚み方向（ペン先に垂直）の半分。
		float tx = (float)(thick / 2 * Math.sin(a)) ;
		float ty = (float)(thick / 2 * Math.cos(a)) ;

		for(int k = roiStart ; k < n ; k++) {
			Path path ;
			if(type == 1 || shapes.isEmpty()) {
				path = new Path() ;
				shapes.add(path) ;
			} else {
				path = shapes.get(0) ;
			}
			PointF prev = bezierPoints.get(2 * k) ;
			for(int j = 1 ; j <= STEPS ; j++) {
				PointF p = CI.bezier(bezierPoints.get(2 * k), bezierPoints.get(2 * k + 1), bezierPoints.get(2 * k + 2), (float)j / STEPS) ;
				// ペン先の両縁が掃く四角形。
				addPolygon(path, new float[] {prev.x + tx, prev.y + ty, prev.x + nx + tx, prev.y + ny + ty,
						p.x + nx + tx, p.y + ny + ty, p.x + tx, p.y + ty}) ;
				addPolygon(path, new float[] {prev.x - tx, prev.y - ty, prev.x + nx - tx, prev.y + ny - ty,
						p.x + nx - tx, p.y + ny - ty, p.x - tx, p.y - ty}) ;
				// ペン先そのもの。
				addPolygon(path, new float[] {p.x + tx, p.y + ty, p.x + nx + tx, p.y + ny + ty,
						p.x + nx - tx, p.y + ny - ty, p.x - tx, p.y - ty}) ;
				prev = p ;
			}
		}
		roiStart = Math.max(roiStart, n) ;
	}

	//---------------------------------------------------------------
	//	多角形を同じ向きで追加する（WINDING で打ち消し合わないように）。
	//---------------------------------------------------------------

	static void addPolygon(Path path, float[] xy) {
		float area = 0 ;
		int m = xy.length / 2 ;
		for(int i = 0 ; i < m ; i++) {
			int j = (i + 1) % m ;
			area += xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1] ;
		}
		for(int c = 0 ; c < m ; c++) {
			int i = area >= 0 ? c : m - 1 - c ;
			if(c == 0) path.moveTo(xy[2 * i], xy[2 * i + 1]) ;
			else path.lineTo(xy[2 * i], xy[2 * i + 1]) ;
		}
		path.close() ;
	}
}
