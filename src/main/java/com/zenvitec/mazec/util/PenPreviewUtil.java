/*
 * Renders a square preview bitmap of a pen style and computes a preview line weight from the
 * style's width. createPenPreview chooses a drawing path by the style's type string. The options
 * are a straight round-capped stroke, a calligraphy curve whose outline shapes come from
 * CalligraphyFactory, or a bitmap produced by NtPenPreview. Unknown types yield null. After
 * drawing, a two-color gradation ink recolors whatever was drawn. The calligraphy path can reuse a
 * static point list shared by all calls, which is filled once and only read afterwards.
 */
package com.zenvitec.mazec.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.nt.share.NtPenPreview;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;

public class PenPreviewUtil {

	// サンプリングポイント
	static List<PointF> _samplePoints = new ArrayList<PointF>(); // キャッシュしておく

	// カリグラフィ用サンプル曲線の座標値（x, y の組）
	static float[] _sample = new float[] {
				0.855752F, 0.0848274F, 0.852864F, 0.1364064F, 0.84454F, 0.1873908F, 0.839658F, 0.2172894F, 0.831654F, 0.2464426F, 0.814482F, 0.3090006F,
				0.785168F, 0.3862616F, 0.728966F, 0.534387F, 0.6338722F, 0.739865F, 0.5816232F, 0.852765F, 0.5402962F, 0.927515F, 0.4987182F, 1.002719F,
				0.3979986F, 1.160917F, 0.357215F, 1.224975F, 0.3233712F, 1.273249F, 0.287309F, 1.324687F, 0.2660014F, 1.350867F, 0.240564F, 1.382123F,
				0.2210498F, 1.401119F, 0.1809674F, 1.440141F, 0.1431186F, 1.467155F, 0.1261554F, 1.479261F, 0.1103914F, 1.486629F, 0.0920156F, 1.495219F,
				0.0820564F, 1.496579F, 0.0672832F, 1.498597F, 0.0561698F, 1.494863F, 0.043383F,  1.490567F, 0.0331986F, 1.479747F, 0.0232092F, 1.469133F,
				0.0155524F, 1.449031F, 0.0089882F, 1.431797F, 0.0042026F, 1.394823F, 0.0002162F, 1.364021F, 0.000102F,  1.314539F, 0.0000000F, 1.270301F,
				0.0042026F, 1.226265F, 0.0085896F, 1.180297F, 0.0153192F, 1.149535F, 0.0289370F, 1.087281F, 0.0523414F, 1.024023F, 0.0703960F, 0.975227F,
				0.0997998F, 0.918291F, 0.1119158F, 0.894831F, 0.1255502F, 0.874497F, 0.1410390F, 0.851397F, 0.1520196F, 0.839665F, 0.1671126F, 0.823535F,
				0.1799660F, 0.815345F, 0.1963736F, 0.804889F, 0.2094090F, 0.802247F, 0.2261236F, 0.798859F, 0.2366556F, 0.802751F, 0.2473302F, 0.806697F,
				0.2599768F, 0.821985F, 0.2842308F, 0.866263F, 0.3571770F, 1.037333F, 0.4301234F, 1.208405F, 0.5027492F, 1.344329F, 0.5412642F, 1.405039F,
				0.5806806F, 1.449011F, 0.6177098F, 1.490319F, 0.6554052F, 1.518497F, 0.6885532F, 1.543275F, 0.7189560F, 1.556135F, 0.7442640F, 1.566841F,
				0.7759940F, 1.571655F, 0.8026880F, 1.575705F, 0.8374460F, 1.573835F, 0.8709120F, 1.572035F, 0.9064380F, 1.563905F, 0.9411240F, 1.555967F,
				0.9751960F, 1.542109F, 1.0056020F, 1.529741F, 1.0354800F, 1.511817F, 1.0617840F, 1.496037F, 1.0870400F, 1.475389F, 1.1103960F, 1.456295F,
				1.1324960F, 1.432563F, 1.1521040F, 1.411509F, 1.1727840F, 1.383199F, 1.1908480F, 1.358469F, 1.2091260F, 1.327395F, 1.2277960F, 1.295659F,
				1.2421520F, 1.264147F, 1.2594640F, 1.228035F, 1.2716460F, 1.193329F, 1.2858620F, 1.152825F, 1.2939360F, 1.117325F, 1.3094900F, 1.048949F,
				1.3199800F, 0.958029F, 1.3246260F, 0.917753F, 1.3257700F, 0.872561F, 1.3270280F, 0.822879F, 1.3241000F, 0.774255F, 1.3205140F, 0.714763F,
				1.3124980F, 0.6624078F, 1.3027420F, 0.5987016F, 1.2899540F, 0.5515094F, 1.2761820F, 0.5006864F, 1.2555160F, 0.4505404F, 1.2364440F, 0.4042606F,
				1.2082520F, 0.3534662F, 1.1778100F, 0.2986194F, 1.1488600F, 0.2587938F, 1.1111980F, 0.2069834F, 1.0777500F, 0.1738288F, 1.0362060F, 0.1326494F,
				0.9910160F, 0.1025268F, 0.9406160F, 0.0689328F, 0.8850800F, 0.0463206F, 0.8250900F, 0.0218956F, 0.7646260F, 0.0109622F, 0.7040000F, 0.0000000F,
				0.6408298F, 0.0020018F, 0.5838498F, 0.0038072F, 0.5272366F, 0.0175012F, 0.4769374F, 0.0296678F, 0.4352156F, 0.0499534F, 0.3950616F, 0.0694766F,
				0.3669624F, 0.0933238F, 0.3389166F, 0.1171258F, 0.3164334F, 0.1498530F, 0.2949140F, 0.1811770F, 0.2797608F, 0.2212558F, 0.2641970F, 0.2624204F,
				0.2613370F, 0.2938696F, 0.2582654F, 0.3276460F, 0.2652822F, 0.3525784F, 0.2714544F, 0.3745094F, 0.2900998F, 0.4000658F, 0.3048106F, 0.4202290F,
				0.3365088F, 0.4470688F, 0.3651938F, 0.4713574F, 0.4047620F, 0.4951216F, 0.4430662F, 0.5181264F, 0.4851224F, 0.5357676F, 0.5188718F, 0.5499242F,
				0.5673682F, 0.5635780F, 0.5986824F, 0.5723944F, 0.6522568F, 0.5828112F, 0.7019420F, 0.5924720F, 0.7461640F, 0.5980888F, 0.7996480F, 0.6048822F,
				0.8571320F, 0.6082602F, 0.9181280F, 0.6118446F, 0.9875760F, 0.6116510F, 1.0677100F, 0.6114276F, 1.1262780F, 0.6072714F, 1.1971820F, 0.6022400F,
				1.2673700F, 0.5916712F, 1.3326860F, 0.5818360F, 1.4154600F, 0.5633766F, 1.4962180F, 0.5453662F, 1.5603800F, 0.5263632F, 1.6292140F, 0.5059770F,
				1.6861200F, 0.4838806F, 1.7413180F, 0.4624478F, 1.7955740F, 0.4356664F, 1.9270020F, 0.3707916F, 2.0522800F, 0.2947174F};


	// ペンプレビューを作成
	public static Bitmap createPenPreview(NtPenStyle penStyle, float currentScale, float targetScale, float thicknessScale, boolean cached) {

		// ペンプレビュー領域サイズ
		float width = targetScale * 2f;
		// The bitmap is a square twice targetScale on each side; targetScale 40 gives 80 by 80
		// pixels, and the int casts below truncate any fraction.
		float height = targetScale * 2f;

		// 太さの補正（小さすぎると見えない）
		float lineWidth = currentScale * thicknessScale;
		// Thickness is the current scale times thicknessScale, floored at one pixel; 0.5 times 1.5
		// gives 0.75, which is raised to 1.
		if(lineWidth < 1.0f) {
			lineWidth = 1.0f;
		}

		// 画像作成
		Bitmap bmp = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		// The same Paint serves every branch and the gradient pass after them.
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// 透明度指定
		int alpha = penStyle.isLineAlpha() ? (int)(penStyle.getLineAlpha() * 255f) : 255;

		// 色指定
		int color = penStyle.getLineColor();
		// Alpha is the style's fractional line alpha scaled to 0–255 and truncated (0.5 gives
		// 127), or opaque when the style has none; only RGB is taken from the line color.
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		paint.setColor(Color.argb(alpha, red, green, blue));

		// スタイルを塗りつぶし
		paint.setStyle(Paint.Style.FILL);

		// Type matching is case-sensitive, and getType must not return null because equals is
		// called on it.
		String type = penStyle.getType();
		if (type.equals("shapepen") || type.equals("shapemarkerpen")||
				type.equals("standard") || type.equals("markerpen")||
				type.equals("crayonpen") || type.equals("paintbrush")) {

			// 線幅を指定
			// システム提供の一筆ベースペンの場合は、点線にする
			if (penStyle.isPenId() && penStyle.getPenId().equals("com.zenvitec.pen.builtin.standard2")) {
				// For the built-in pen id tested above, dashes are two pixels longer than the
				// width and gaps one pixel longer; width 3 gives 5 on, 4 off.
				float tickness = lineWidth;
				float[] intervals = {tickness + 2, tickness + 1};
				DashPathEffect dashPathEffect = new DashPathEffect(intervals, 0.0F);
				paint.setPathEffect(dashPathEffect);
			}

			// 線幅の設定（根元と先端の線幅は同じ固定）
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(lineWidth);

			// パスを作成
			Path path = new Path();
			// The stroke runs horizontally through the vertical center from a quarter to three
			// quarters of the width, (20,40) to (60,40) at 80 pixels, and round caps extend each
			// end by half the width.
			float margin = width * 0.25f;
			float x0 = margin;
			float y0 = height * 0.5f;
			float x1 = x0 + width * 0.5f;
			float y1 = y0;
			path.moveTo(x0, y0);
			path.lineTo(x1, y1);

			// 線の塗り指定
			paint.setStyle(Paint.Style.STROKE);

			// ストロークを描画
			canvas.drawPath(path, paint);

		} else if(penStyle.getType().equals("calligraphy")) {

			// save and the restore after drawing keep the translation local, so the gradient pass
			// covers the whole untranslated canvas.
			canvas.save();

			// skewWidth scales the unit sample coordinates; targetScale 40 gives 28, and the
			// canvas shifts 12 pixels right and down.
			float skewWidth = targetScale * 0.7f;

			// シフト量
			float marginW = targetScale * 0.3f;
			float marginH = targetScale * 0.3f;

			// キャンバスシフト
			canvas.translate(marginW, marginH);

			// ペン角度と線幅によるオフセット
			double theta = penStyle.penAngle * (float)Math.PI / 180F;
			// The points shift by half the line width along the pen angle in degrees: angle 0 and
			// width 4 give (-2, 0), angle 90 about (0, 2).
			float offsetX = -lineWidth * (float)Math.cos(theta) / 2;
			float offsetY = (float)Math.sin(theta) * lineWidth / 2;


			// 描画する点列を作成
			List<PointF> points = new ArrayList<PointF>();
			// With cached set, the static list is built only while empty, from the pairs in
			// _sample scaled by skewWidth and shifted. Later calls reuse that same list, whatever
			// their own scale, width or angle.
			if(cached) {
				if(_samplePoints.size() == 0) {
					float y = (float)(offsetY + 0.3 * skewWidth);
					float x = (float)(offsetX - skewWidth * 0.1);
					for(int i=0; i<_sample.length; i+=2) {
						PointF p = new PointF(_sample[i] * skewWidth + x, _sample[i+1] * skewWidth + y);
						_samplePoints.add(p);
					}
				}
				points = _samplePoints;

			} else{
				// Without the cache, five points sit at fixed multiples of skewWidth, with y
				// rising and falling between them.
				float pitch = skewWidth;
				float x = pitch * 0.2F + offsetX;
				float y = pitch * 0.9F + offsetY;
				points.add(new PointF(x, y));
				x = pitch * 0.6f + offsetX;
				y = pitch * 1.7f + offsetY;
				points.add(new PointF(x, y));
				x = pitch * 1.0f + offsetX;
				y = pitch * 1.0f + offsetY;
				points.add(new PointF(x, y));
				x = pitch * 1.4f + offsetX;
				y = pitch * 0.3F + offsetY;
				points.add(new PointF(x, y));
				x = pitch * 1.8f + offsetX;
				y = pitch * 1.1F + offsetY;
				points.add(new PointF(x, y));
			}

			// カリグラフィ書き良し準備
			CalligraphyFactory calligraphyFactory = new CalligraphyFactory();
			// The factory gets the points first, then its public width, angle, rate and type
			// fields. Its shapes are read only after roiReset and solve, and are filled with the
			// paint, still in FILL style.
			calligraphyFactory.init(points);

			// カリグラフィに諸パラメータを渡す
			calligraphyFactory.penWidth = lineWidth;
			calligraphyFactory.penAngle = penStyle.penAngle;
			calligraphyFactory.penRate = penStyle.penRate;	// 厚み
			calligraphyFactory.type = 1;	// 線の種類

			// 処理実行
			calligraphyFactory.roiReset();
			calligraphyFactory.solve();

			// 描画
			for (Path path : calligraphyFactory.shapes) {
				canvas.drawPath(path, paint);
			}
			canvas.restore();
		}
		else if(penStyle.getType().equals("fountainpen")){

				// プレビュー画像を作成して描画
				Bitmap shapeBitmap = NtPenPreview.getInstance(false).createPenPreview(penStyle,lineWidth,targetScale);
				// The NtPenPreview bitmap fills the square. When beginRun exceeds 1, the left edge
				// moves right in proportion to the line width: right 80 and width 20 give left 8.
				Rect source = new Rect(0, 0, (int)width, (int)height);
				Rect dest   = new Rect(source);
				if (penStyle.beginRun > 1.0f) {
					dest.left = (int)(dest.right * 0.1f * penStyle.getLineWidth() / 20.0f);
				}
				canvas.drawBitmap(shapeBitmap, source, dest, paint);
		}
		else {
			// Unrecognized types return before any gradient work.
			return null;
		}


		// グラデーション指定
		List<Integer> colors = penStyle.getInkColors();
		// Gradation needs at least two ink colors; only the first two are used, each forced
		// opaque.
		if(colors != null && colors.size() > 1) {

			String inkType = penStyle.getInkType();
			if(inkType.equals("gradation")) {

				// SRC_IN keeps the alpha already drawn and takes color from the gradient, so
				// drawPaint recolors only the pen's pixels. Resetting paint alpha to 255 keeps the
				// pen alpha from being applied twice.
				paint.setAlpha(255);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

				int startColor = colors.get(0);
				int endColor = colors.get(1);
				int sr = Color.red(startColor);
				int sg = Color.green(startColor);
				int sb = Color.blue(startColor);
				int sa = 255;
				startColor = Color.argb(sa, sr, sg, sb);

				int er = Color.red(endColor);
				int eg = Color.green(endColor);
				int eb = Color.blue(endColor);
				int ea = 255;
				endColor = Color.argb(ea, er, eg, eb);

				// The gradient runs horizontally from 10 to 90 percent of the width (8 to 72 at 80
				// pixels), and CLAMP holds the end colors beyond those points.
				Point sp = new Point((int)(width * 0.1f), 0);
				Point ep = new Point((int)(width * 0.9f), 0);
				Shader linearGradient = new LinearGradient(sp.x, sp.y, ep.x, ep.y, startColor, endColor, Shader.TileMode.CLAMP);
				paint.setShader(linearGradient);
				canvas.drawPaint(paint);
			}
		}

		return bmp;
	}

	// 種類ごとの太さを計算
	public static float getPenPreviewWeight(NtPenStyle penStyle) {
		// Widths map to four steps: up to 1 gives 1, up to 5 gives 3, up to 15 gives 5, larger
		// gives 7.
		float weight = 1;
		{
			if(penStyle.lineWidth <= 1) {
				weight = 1.0f;
			}
			else if(penStyle.lineWidth <= 5) {
				weight = 3.0f;
			}
			else if(penStyle.lineWidth <= 15) {
				weight = 5.0f;
			}
			else {
				weight = 7.0f;
			}
		}

		// 種類ごとの補正
		String type = penStyle.getType();
		// Calligraphy and fountain pens get half again as much, so width 10 as calligraphy gives
		// 7.5.
		if(type.equals("calligraphy") || type.equals("fountainpen")) {
			weight *= 1.5f;
		}
		return weight;
	}
}
