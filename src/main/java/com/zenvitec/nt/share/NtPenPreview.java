/*
 * Renders a pen style as a sample stroke into a bitmap by drawing synthetic coordinate points.
 * getInstance hands out one shared instance and replaces it whenever the requested useMazec flag
 * differs, which also drops its cached point lists. createPenPreview allocates the bitmap.
 * drawPenPalettePreviewStrokeImage picks a point set for the pen type and builds it lazily.
 * drawPenPreviewStrokeImage scales that point area onto the canvas and draws a fountain outline, a
 * calligraphy outline or a plain quadratic path. The two Paint objects are reused, and each draw
 * overwrites their color and shader.
 */
package com.zenvitec.nt.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.ci.CurveInterpolator;
import com.zenvitec.ci.FountainFactory;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.ci.Q2bInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * ペンのプレビュー画像を作成する。
 * 
 */
public class NtPenPreview {
	//--------------------------------------------------------------
	// プライベートメンバ
	//--------------------------------------------------------------
	private static NtPenPreview instance_;
	
	/** プレビューに表示する人工的に作った座標点の座標幅 */
	private final int PREVIEW_POINTS_AREA_POINT_WIDTH = 100;
	/** プレビューに作る座標データの前後の補助マージン */
	private final int PREVIEW_POINTS_AREA_HMARGNIN = 30;
	/** プレビューに作る座標データの大きさ */
	private final int PREVIEW_POINTS_AREA_WIDTH = PREVIEW_POINTS_AREA_POINT_WIDTH + 2 * PREVIEW_POINTS_AREA_HMARGNIN;

	/** N筆プレビューに表示する人工的に作った座標点の座標幅 */
	private final int FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH = PREVIEW_POINTS_AREA_POINT_WIDTH * 250 / 100; // 通常のプレビューの2.5倍
	/** N筆プレビューに作る座標データの前後の補助マージン */
	private final int FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN = PREVIEW_POINTS_AREA_HMARGNIN * 250 / 100; // 通常のプレビューの2.5倍
	/** N筆プレビューに作る座標データの大きさ */
	private final int FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH = FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH + 2 * FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN;

	/** プレビューに作成した普通座標データ */
	private List<PointF> mStandardPreviewPoints = null;
	/** プレビューに作成したカリグラフ座標データ */
	private List<PointF> mCalliPreviewPoints = null;
	/** プレビューに作成したＮ筆座標データ */
	private List<PointF> mFountainPreviewPointsA = null;
	/** プレビューに作成したＮ筆座標データ */
	private List<Long> mFountainPreviewTimesA = null;
	/** プレビューに作成したＮ筆座標データ */
	private List<PointF> mFountainPreviewPointsB = null;
	/** プレビューに作成したＮ筆座標データ */
	private List<Long> mFountainPreviewTimesB = null;
	/** プレビューに作成したＮ筆座標データ */
	private List<PointF> mFountainPreviewPointsC = null;
	/** プレビューに作成したＮ筆座標データ */
	private List<Long> mFountainPreviewTimesC = null;

	/** 描画に用いる曲線描画用のペンオブジェクト */
	private Paint mPaintForCurve;
	/** 描画に用いる塗りつぶし描画用のペンオブジェクト */
	private Paint mPaintForShapes;

	/**
	 * Set at construction and compared by getInstance. When true, marker pens reuse the standard
	 * point set, and the plain path skips the line dash lookup.
	 */
	private boolean mMazecUse = false;

	//--------------------------------------------------------------
	// 初期化・解放
	//--------------------------------------------------------------
	private NtPenPreview(boolean useMazec) {
		// 曲線描画用のペンオブジェクト
		mPaintForCurve = new Paint();
		// Stroke paint used only for the plain path. Round joins and caps give its quadratic
		// segments smooth corners and rounded ends.
		mPaintForCurve.setAntiAlias(true);
		mPaintForCurve.setStyle(Paint.Style.STROKE);
		mPaintForCurve.setStrokeJoin(Paint.Join.ROUND);
		mPaintForCurve.setStrokeCap(Paint.Cap.ROUND);

		// 塗りつぶし描画用のペンオブジェクト
		mPaintForShapes = new Paint();
		// Fill paint for the outlines produced by FountainFactory and CalligraphyFactory.
		mPaintForShapes.setAntiAlias(true);
		mPaintForShapes.setStyle(Paint.Style.FILL);
		mPaintForShapes.setStrokeJoin(Paint.Join.ROUND);
		mPaintForShapes.setStrokeCap(Paint.Cap.ROUND);

		mMazecUse = useMazec;
	}

	//--------------------------------------------------------------
	// パブリックAPI
	//--------------------------------------------------------------
	/**
	 * プレビューオブジェクトのインスタンスを取得する。
	 * 
	 * @return プレビュー作成オブジェクト
	 */
	public static NtPenPreview getInstance(boolean useMazec) {
		// A new instance is built when none exists or when the flag differs, so calls that
		// alternate true and false rebuild it every time and lose the cached point lists.
		if(instance_ == null || instance_.mMazecUse != useMazec) instance_ = new NtPenPreview(useMazec);
		return instance_;
	}

	/**
	 * ストロークのプレビュー画像を作成する。
	 * 
	 * @param penStyleOfElement ペンスタイル
	 * @param approxLineWidth ペンの太さ
	 * @param size プレビュー画像の一辺の大きさ
	 * @return プレビュー画像のビットマップ
	 */
	public Bitmap createPenPreview(NtPenStyle penStyleOfElement, float approxLineWidth, float size) {
		// 描画のペン幅を算出する。
		// プレビューに出力する太さではペンの太さが0になることがあるので対策。
		float lineWidth = 	(approxLineWidth < 1.0f) ? 1.0f : approxLineWidth; // プレビューの為のペン幅を調整する。
		
		// プレビュー画像を投影するビットマップとキャンバスを用意する。
		Bitmap result = Bitmap.createBitmap((int) (size * 2), (int) (size * 2), Bitmap.Config.ARGB_8888);
		// The bitmap side is twice size, truncated to int: size 48.5 gives 97 by 97. The canvas
		// draws straight into result.
		Canvas canvas = new Canvas(result);
		
		// ペンの種類、線幅、色、インクを指定して、ビットマップに投影する。
		drawPenPalettePreviewStrokeImage(canvas, penStyleOfElement, lineWidth);
		
		// 作成したビットマップを返す。
		return result;
	}

	/**
	 * ペンの種類に応じたプレビュー用の座標点列を選び、ストロークをキャンバスに描画する。
	 * 
	 * @param canvas キャンバス。ビットマップが割り当てられている。
	 * @param penStyleOfElement ペンスタイル
	 * @param lineWidth 線の幅
	 */
	public void drawPenPalettePreviewStrokeImage(Canvas canvas, NtPenStyle penStyleOfElement, float lineWidth) {
		// getType() must be non-null because equals is called on it.
		String lineType = penStyleOfElement.getType();
		boolean isStandardPen = lineType.equals(NtPenDefs.PENSTYLE.TYPE_STANDARD);
		boolean isCalligraphyPen = lineType.equals(NtPenDefs.PENSTYLE.TYPE_CALLIGRAPHY);
		boolean isFountainPen = lineType.equals(NtPenDefs.PENSTYLE.TYPE_FOUNTAINPEN);

		// Any type not matched below, including a marker pen when the flag is false, leaves both
		// lists null. The standard and calligraphy sets leave previewTimes null.
		List<PointF> previewPoints = null;
		List<Long> previewTimes = null;

		if(isStandardPen ||
			(mMazecUse && lineType.equals(NtPenDefs.PENSTYLE.TYPE_MARKERPEN))) {
			this.initStandardPreviewPoints();
			previewPoints = mStandardPreviewPoints;
		}
		else if (isCalligraphyPen) {
			this.initCalliPreviewPoints();
			previewPoints = mCalliPreviewPoints;
		}
		else if (isFountainPen) {
			// beginRun chooses how the same horizontal line is sampled. Up to 0.2 uses set C,
			// evenly spaced. Above 0.2 and up to 1.0 uses set A, slow at both ends. Above 1.0 uses
			// set B, which speeds up toward the end. For example, beginRun 0.5 selects A.
			if (penStyleOfElement.beginRun <= 0.2f) {
				this.initFountainPreviewPointsC();
				previewPoints = mFountainPreviewPointsC;
				previewTimes = mFountainPreviewTimesC;
			}
			else if (penStyleOfElement.beginRun <= 1.0f) {
				this.initFountainPreviewPointsA();
				previewPoints = mFountainPreviewPointsA;
				previewTimes = mFountainPreviewTimesA;
			}
			else {
				this.initFountainPreviewPointsB();
				previewPoints = mFountainPreviewPointsB;
				previewTimes = mFountainPreviewTimesB;
			}
		}
		// ペンプレビュー描画用の曲線を描画する。
		int canvasWidth = !isFountainPen ? PREVIEW_POINTS_AREA_WIDTH : FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH;
		// These are sizes of the point coordinate area, not canvas pixels: 100 + 2 × 30 = 160 for
		// non-fountain pens, and 250 + 2 × 75 = 400 for fountain pens. The area is square.
		int canvasHeight = !isFountainPen ? PREVIEW_POINTS_AREA_WIDTH : FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH;
		drawPenPreviewStrokeImage(canvas, penStyleOfElement,
							previewPoints, previewTimes,
							canvasWidth, canvasHeight, lineWidth);
	}

	/**
	 * 指定された座標点列を、座標データの領域がキャンバスの大きさに合うようにスケールして、ペンの種類に応じたストロークを描画する。
	 * 
	 * @param canvas 描画キャンバス
	 * @param penStyle ペンスタイル
	 * @param previewPoints 座標点列
	 * @param previewTimes 各座標点の入力時刻（Ｎ筆のみ）
	 * @param canvasWidth 座標データの領域の幅
	 * @param canvasHeight 座標データの領域の高さ
	 * @param lineWidth 線の幅
	 */
	public void drawPenPreviewStrokeImage(Canvas canvas,
									NtPenStyle penStyle,
									List<PointF> previewPoints,
									List<Long> previewTimes,
									int canvasWidth, int canvasHeight, 
									float lineWidth) {

		String lineType = penStyle.getType();
		boolean isCalligraphyPen = lineType.equals(NtPenDefs.PENSTYLE.TYPE_CALLIGRAPHY);
		boolean isFountainPen = lineType.equals(NtPenDefs.PENSTYLE.TYPE_FOUNTAINPEN);

		// 座標データの領域からキャンバスへのスケールを求める。
		int w = canvasWidth;
		int h = canvasHeight;
		float cw = canvas.getWidth();
		float ch = canvas.getHeight();
		// The scale maps the coordinate area onto the canvas. For example, a 96-pixel canvas over
		// the 160-unit area gives 0.6 on each axis.
		float scalew = cw / w;
		float scaleh = ch / h;
		
		Matrix trans = new Matrix();
		trans.setScale(scalew, scaleh);
		
		// lw expresses the requested pixel width in coordinate-area units: width 3 at scale 0.6
		// gives 5. Only scalew is used, which equals scaleh for the square bitmaps
		// createPenPreview makes.
		float lw = lineWidth / scalew;

		List<PointF> pointsForDrawing;
		// Every point is shifted by half of the vector (-lw·cos a, lw·sin a) for pen angle a. At 0
		// degrees each point moves lw/2 toward smaller x. The shifted copies go into a new list,
		// so the cached point set is left unchanged.
		if (isCalligraphyPen) {
			// 斜筆変換
			List<PointF> toBePlottedPoints = new ArrayList<PointF>(previewPoints.size());
			double degreeAngle = penStyle.penAngle;
			double angle = degreeAngle * Math.PI / 180.0f;
			double y = (lw * Math.sin(angle));
			double x = -(lw * Math.cos(angle));
			for (int i = 0;i < previewPoints.size();i++){
				PointF p = previewPoints.get(i);
				toBePlottedPoints.add(new PointF((float)(p.x + x/2), (float)(p.y + y/2)));
			}
			pointsForDrawing = toBePlottedPoints;
		}
		else {
			pointsForDrawing = previewPoints;
		}

		// ペンの色とアルファ値
		int alpha = penStyle.isLineAlpha() ? (int) (255 * penStyle.getLineAlpha()) : 255;
		// Without a line alpha the color is fully opaque. Otherwise the alpha fraction is scaled
		// to 0..255 and truncated, so 0.5 gives 127. The line color's own alpha is then replaced,
		// keeping only its red, green and blue.
		int lineColor = penStyle.getLineColor();
		int lineColorWithAlpha = Color.argb(alpha, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));

		// 座標点を平坦化点列に変換する
		LineReducer lineReducer = new LineReducer();
		// The reducer's output lists are created here, before any interpolator exists, because
		// both branches hand these same list references to their interpolator.
		lineReducer.deltaOfInputTime = 0.0001f;
		lineReducer.reducedPoints = new ArrayList<PointF>();
		lineReducer.segmentAttr = new ArrayList<>();
		if (isFountainPen) {
			// Fountain strokes use an input-time delta of zero instead of 0.0001. They also
			// collect pen attributes, which Q2bInterpolator receives through the shared penAttr
			// list.
			lineReducer.penAttr = new ArrayList<>();
			lineReducer.deltaOfInputTime = 0.000f;

			Q2bInterpolator quadlateralToBezierInterpolator = new Q2bInterpolator();
			quadlateralToBezierInterpolator.reducedPoints = lineReducer.reducedPoints;
			quadlateralToBezierInterpolator.segmentAttr = lineReducer.segmentAttr;
			quadlateralToBezierInterpolator.penAttr = lineReducer.penAttr;
			quadlateralToBezierInterpolator.penAttrArray = new ArrayList<>();
			quadlateralToBezierInterpolator.bezierPoints = new ArrayList<PointF>();

			// Points are reduced together with their times. solve() runs afterwards, once the
			// shared lists have been filled, and produces bezierPoints and penAttrArray.
			lineReducer.reducePoints(pointsForDrawing, previewTimes);
			quadlateralToBezierInterpolator.solve();

			// ベジエの座標と属性から、Ｎ筆線を生成する
			FountainFactory lineFactory = new FountainFactory();
			lineFactory.bezierPoints = quadlateralToBezierInterpolator.bezierPoints;
			lineFactory.penAttrArray = quadlateralToBezierInterpolator.penAttrArray;
			// The coupling distances and the input-time scale are the same for every preview; only
			// the values set from the style below vary.
			lineFactory.strongCouplingDistance = 5;
			lineFactory.weakCouplingDistance = 20;
			lineFactory.scaleOfInputTime = 0.8f;

			// トランス濃淡の逆数を太さとする
			if(penStyle.trans != 0.0f) {
				// A trans of zero is skipped to avoid dividing by zero, which leaves the factory's
				// own fatness in place. A trans of 0.5 gives a fatness of 2.0.
				lineFactory.highDensityFatness = 1.0f / penStyle.trans;
			}

			// Stroke parts map as follows: mu for the beginning, nu for the tail and omega for the
			// end. The plain letter takes the stay value and the 0-suffixed one takes the run
			// value, and Rate and Delta follow the same scheme.
			lineFactory.mu = penStyle.getBeginStay();
			lineFactory.mu0 = penStyle.getBeginRun();
			lineFactory.nu = penStyle.getTailStay();
			lineFactory.nu0 = penStyle.getTailRun();
			lineFactory.omega = penStyle.getEndStay();
			lineFactory.omega0 = penStyle.getEndRun();
			lineFactory.muRate = penStyle.getBeginStayRate();
			lineFactory.muDelta = penStyle.getBeginStayDelta();
			lineFactory.mu0Rate = penStyle.getBeginRunRate();
			lineFactory.mu0Delta = penStyle.getBeginRunDelta();
			lineFactory.nuRate = penStyle.getTailStayRate();
			lineFactory.nuDelta = penStyle.getTailStayDelta();
			lineFactory.nu0Rate = penStyle.getTailRunRate();
			lineFactory.nu0Delta = penStyle.getTailRunDelta();
			lineFactory.omegaRate = penStyle.getEndStayRate();
			lineFactory.omegaDelta = penStyle.getEndStayDelta();
			lineFactory.omega0Rate = penStyle.getEndRunRate();
			lineFactory.omega0Delta = penStyle.getEndRunDelta();

			// The width stays in coordinate-area units because the outline is built in that space
			// and scaled afterwards with trans.
			lineFactory.penWidth = lw;

			// Pathを生成して、輪郭を描画する・
			Path path = lineFactory.createPath();
			// A null path draws nothing and leaves the canvas untouched.
			if (path != null) {
				// キャンバスの大きさに合わせてスケールする。
				path.transform(trans);

				// 塗りつぶし色を指定する。
				mPaintForShapes.setColor(lineColorWithAlpha);
				// The shader is cleared first because mPaintForShapes is shared, so an earlier
				// preview's gradient would otherwise tint a solid ink. getGradient runs after the
				// transform, so the gradient spans the path's canvas-space bounds.
				mPaintForShapes.setShader(null);
				Shader shader = this.getGradient(penStyle, path);
				if(shader != null) {
					mPaintForShapes.setShader(shader);
				}

				// 塗りつぶし領域を塗りつぶす。
				canvas.drawPath(path, mPaintForShapes);
			}
		}
		else {
			// 余分な座標を排除して直線代替と成る座標点列に整理する。
			CurveInterpolator quadlateralToBezierInterpolator = new CurveInterpolator();
			quadlateralToBezierInterpolator.bezierPoints = new ArrayList<PointF>();
			quadlateralToBezierInterpolator.deltaOfInputTime = 0.75f;
			// Unlike the fountain branch, the interpolator is initialized with the reducer's lists
			// before any point is reduced, and the points are reduced without times.
			quadlateralToBezierInterpolator.init(lineReducer.reducedPoints, lineReducer.segmentAttr);

			// 入力された座標点を処理する。
			lineReducer.reducePoints(pointsForDrawing);

			// ベジェ曲線に変換する補間処理を演算する
			quadlateralToBezierInterpolator.solve();

			if (isCalligraphyPen) {
				// カリグラフィ形状を生成する
				CalligraphyFactory lineFactory = new CalligraphyFactory();
				// The nib angle and rate are set before init and the width after it. The region of
				// interest is reset and started at 0 before solve() fills shapes.
				lineFactory.penAngle = penStyle.penAngle;
				lineFactory.penRate = penStyle.penRate;
				lineFactory.init(quadlateralToBezierInterpolator.bezierPoints);
				lineFactory.penWidth = lw;
				lineFactory.roiReset();
				lineFactory.roiStart = 0;
				lineFactory.solve();

				// 生成されたpathを描画する
				List<Path> paths = lineFactory.shapes;
				// Only the first generated shape is drawn; a null or empty list draws nothing. As
				// in the fountain branch, the path is scaled before its gradient bounds are
				// measured.
				if(paths != null && paths.size() > 0) {
					Path path = paths.get(0);
					// キャンバスの大きさに合わせてスケールする。
					path.transform(trans);

					// 塗りつぶし色を指定する。
					mPaintForShapes.setColor(lineColorWithAlpha);
					mPaintForShapes.setShader(null);
					Shader shader = this.getGradient(penStyle, path);
					if(shader != null) {
						mPaintForShapes.setShader(shader);
					}

					// 塗りつぶし領域を塗りつぶす。
					canvas.drawPath(path, mPaintForShapes);
				}
			} else {
				// 普通のラインを描画する
				Path path = new Path();
				// bezierPoints is read as a start point followed by (control, end) pairs. The else
				// branch takes index i as the control point and advances i to the end point, and
				// the loop's ++ then moves on to the next pair. Five points P0, C1, E1, C2, E2
				// give moveTo(P0), quadTo(C1, E1), quadTo(C2, E2). The size must be odd for the
				// last pair to be complete. Each point is scaled by hand here instead of with
				// trans.
				List<PointF> bezierPoints = quadlateralToBezierInterpolator.bezierPoints;
				for (int i = 0, size = bezierPoints.size(); i < size; i++) {
					if (i == 0) {
						PointF p0 = bezierPoints.get(i);
						path.moveTo(p0.x * scalew, p0.y * scaleh);
					}
					else {
						int ci = i++;
						PointF p1 = bezierPoints.get(ci);
						PointF c1 = new PointF(p1.x*scalew, p1.y*scaleh);
						int ei = i;
						PointF p2 = bezierPoints.get(ei);
						PointF c2 = new PointF(p2.x*scalew, p2.y*scaleh);
						path.quadTo(c1.x, c1.y, c2.x, c2.y);
					}
					// 破線指定は取得のみで、描画には反映しない
					if (!mMazecUse) {
						penStyle.getLineDash();
					}
				}
				// ストロークを描画する
				mPaintForCurve.setColor(lineColorWithAlpha);
				// Color and width are rewritten on every call because mPaintForCurve is shared
				// across previews.
				mPaintForCurve.setStrokeWidth(lw);
				canvas.drawPath(path, mPaintForCurve);
			}
		}
	}

	/**
	 * Pathのグレディエント情報を取得する。
	 * 
	 * @param penStyle ペンスタイル
	 * @param path グラデーションの範囲とするPath
	 * @return Pathにグレディエント情報にセットしたshader。
	 * 			設定がない場合はnullを返却。
	 */
	private Shader getGradient(NtPenStyle penStyle, Path path) {

		// Only a gradation ink yields a shader. A null ink type, or any other type such as
		// standard or 2colors, returns null, so the caller fills with the solid line color.
		String inkType = penStyle.getInkType();
		if(inkType == null) {
			return null;
		}
		
		Shader shader = null;

		if (inkType.equals(NtPenDefs.INKSTYLE.TYPE_GRADATION)) {
			RectF rect = new RectF();
			path.computeBounds(rect, false);
			List<Integer> colors = penStyle.getInkColors();
			// The gradient runs diagonally from the top-left to the bottom-right of the path's
			// bounds and clamps beyond them. It uses only the first and last ink colors, so the
			// list must hold at least one entry; with a single entry, both ends share that color.
			shader = new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, colors.get(0), colors.get(colors.size() - 1), Shader.TileMode.CLAMP);
		}
		
		return shader;
	}

	/**
	 * プレビュー用の人工的な座標点列を作成する。
	 */
	private void initStandardPreviewPoints() {
		// Built once per instance and then reused: 101 points at x = 30, 31, … 130 on y = 80, the
		// middle of the 160-unit area.
		if(mStandardPreviewPoints != null) return;

		List<PointF> ret = new ArrayList<PointF>(PREVIEW_POINTS_AREA_POINT_WIDTH);

		for(int xmt = 0; xmt <= PREVIEW_POINTS_AREA_POINT_WIDTH; ++xmt) {
			double fraction = xmt / (double) PREVIEW_POINTS_AREA_POINT_WIDTH;
			// Ｙは領域の中央の水平線
			PointF p = new PointF((float) (PREVIEW_POINTS_AREA_HMARGNIN + fraction * PREVIEW_POINTS_AREA_POINT_WIDTH),
					(float) (PREVIEW_POINTS_AREA_WIDTH / 2));
			ret.add(p);
		}

		mStandardPreviewPoints = ret;
	}

	/**
	 * プレビュー用のカリグラフィ座標列を作成する。
	 */
	private void initCalliPreviewPoints() {
		if(mCalliPreviewPoints != null) return;

		// Samples i from -50 to 49 along one period of a sine wave with amplitude 20 (0.2 of the
		// width). The wave is rotated by -π/20 and centered at (80, 80). y is negated, so positive
		// wave values move points up on the canvas.
		int width = PREVIEW_POINTS_AREA_POINT_WIDTH;
		int top = PREVIEW_POINTS_AREA_HMARGNIN;

		// 曲線の回転角
		double theta = -(Math.PI / 20.0);
		// x',y'を回転行列により求める
		double c = Math.cos(theta);
		double s = -Math.sin(theta);
		double ss = Math.sin(theta);
		double cc = Math.cos(theta);
		// The NaN start value is never compared, because the first iteration always takes the
		// endpoint branch.
		PointF previousPoint = new PointF(Float.NaN, Float.NaN);
		List<PointF> ret = new ArrayList<PointF>(101);
		for(int i = -(width/2); i < width/2; i++) {
			// 密度　
			double densityX = ((double)i / (width/2)) * Math.PI;
			// 線幅に対する曲線幅の割合
			double rate = 0.2;
			double ecs = Math.sin(densityX) * width  * rate;

			PointF aPoint = new PointF((float)(c * i + s * ecs + (top + width / 2)),
						(float)(-(i * ss + ecs * cc) + (top + width / 2)));
			// Both end samples are always kept. In between, a point is kept only if it lies more
			// than 5 units (squared distance above 25) from the last kept point. For example, i =
			// -50 gives ecs 0 and the point (≈30.62, ≈72.18).
			if (i == -(width/2) || i == width/2 - 1) {
				ret.add(aPoint);
				previousPoint = aPoint;
			}
			else if ( (aPoint.x - previousPoint.x) * (aPoint.x - previousPoint.x) +
					(aPoint.y - previousPoint.y) * (aPoint.y - previousPoint.y) > (float)(25.0 / 1.0) ) {
				// 同じ座標点の累積を避けるためにサンプリング条件を入れる
				ret.add(aPoint);
				previousPoint = aPoint;
			}
		}

		mCalliPreviewPoints = ret;
	}

	/**
	 * プレビュー用のＮ筆座標列を作成する。
	 */
	private void initFountainPreviewPointsA() {
		// Each fountain set is built on first use and cached. Every set holds 21 points on the
		// line y = 200, from x = 75 to x = 325, and the sets differ only in spacing.
		if(mFountainPreviewPointsA != null) return;

		double deltaTC = (1.0 / 20);
		List<PointF> ret = new ArrayList<PointF>(20 + 1);
		List<Long> ret2 = new ArrayList<Long>(20 + 1);
		for(int i = 0; i <= 20; ++i) {
			double t = (double) i * deltaTC;

			double width = FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH;
			// eased equals (1 − cos πt)/2 and is then squared, so x moves slowly at both ends. t =
			// 0.5 gives 0.25 × 250 + 75 = 137.5.
			double eased = (Math.sin(Math.PI * t + -(Math.PI / 2)) + 1.0) / 2.0;
			double x = eased * eased * width + FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN;
			double y = FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH / 2; // Ｙは水平線
			PointF p = new PointF((float) x, (float) y);
			ret.add(p);

			double inputTime = (t * 250); // 意味をエミュレーションしているだけ
			// With t stepping by 0.05, the truncated times are 0, 12, 25, 37, 50 … 250, the same
			// in all three fountain sets.
			ret2.add((long)inputTime);
		}

		mFountainPreviewPointsA = ret;
		mFountainPreviewTimesA  = ret2;
	}

	/**
	 * プレビュー用のＮ筆座標列を作成する。
	 */
	private void initFountainPreviewPointsB() {
		if(mFountainPreviewPointsB != null) return;

		double deltaTC = (1.0 / 20);
		List<PointF> ret = new ArrayList<PointF>(20 + 1);
		List<Long> ret2 = new ArrayList<Long>(20 + 1);
		for(int i = 0; i <= 20; ++i) {
			double t = (double) i * deltaTC;

			double width = FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH;
			// x = t² × 250 + 75, so the steps start small and grow: t = 0.5 gives 137.5.
			double x = t * t * width + FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN;
			double y = FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH / 2; // Ｙは水平線
			PointF p = new PointF((float) x, (float) y);
			ret.add(p);

			double inputTime = (t * 250); // 意味をエミュレーションしているだけ
			ret2.add((long)inputTime);
		}

		mFountainPreviewPointsB = ret;
		mFountainPreviewTimesB  = ret2;
	}

	/**
	 * プレビュー用のＮ筆座標列を作成する。
	 */
	private void initFountainPreviewPointsC() {
		if(mFountainPreviewPointsC != null) return;

		double deltaTC = (1.0 / 20);
		List<PointF> ret = new ArrayList<PointF>(20 + 1);
		List<Long> ret2 = new ArrayList<Long>(20 + 1);
		for(int i = 0; i <= 20; ++i) {
			double t = (double) i * deltaTC;

			double width = FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH;
			// The spacing is even at 12.5 units per step, so x runs 75, 87.5, … 325.
			double x = FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN + width * t;
			double y = FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH / 2; // Ｙは水平線
			PointF p = new PointF((float) x, (float) y);
			ret.add(p);

			double inputTime = (t * 250); // 意味をエミュレーションしているだけ
			ret2.add((long)inputTime);
		}

		mFountainPreviewPointsC = ret;
		mFountainPreviewTimesC  = ret2;
	}
}
