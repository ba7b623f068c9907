/*
 * Collects string keys, type keywords, default values and built-in template identifiers for pen
 * and ink styles as constants in nested classes, with no methods or mutable state. PENSTYLE names
 * the line, fill, arrow, crayon and fountain-pen properties and the pen types. ARROWSTYLE,
 * FILLSTYLE and INKSTYLE list values those properties take, CRAYONSTYLE gives crayon defaults, and
 * INKTEMPLATE and PENTEMPLATE hold built-in template IDs. NtPenPreview compares a style's type
 * with PENSTYLE.TYPE_STANDARD, TYPE_CALLIGRAPHY, TYPE_FOUNTAINPEN and TYPE_MARKERPEN, and its ink
 * type with INKSTYLE.TYPE_GRADATION. Several groups share strings such as "standard" and "none",
 * so a value is only meaningful together with its property.
 */
package com.zenvitec.nt.share;

import android.graphics.Color;

import java.util.List;

/**
 * ペンとインクの標準定義。
 *
 */
public class NtPenDefs {
	/**
	 * ペンスタイルのプロパティ。
	 */
	public static class PENSTYLE {
		//--------------------------------------------------
		// 線のキーワード
		//--------------------------------------------------
		/**
		 * 「線」の共通プロパティ：線の形式：実線／点線
		 */
		public static final String PROPERTY_LINEDASH = "lineDash";
		/**
		 * 「線」の共通プロパティ：破線の種別
		 */
		public static final String PROPERTY_LINEDASH_TYPE = "lineDashType";
		/**
		 * 「線」の共通プロパティ：不透明度
		 */
		public static final String PROPERTY_LINEALPHA = "lineAlpha";
		/**
		 * 「線」の共通プロパティ：色
		 */
		public static final String PROPERTY_LINECOLOR = "lineColor";
		/**
		 * 「線」の共通プロパティ：筆の太さ
		 */
		public static final String PROPERTY_LINEWIDTH = "lineWidth";

		/// 筆の種類：標準
		public static final String TYPE_STANDARD = "standard";

		/// 「線」の類別：形状ペン
		public static final String TYPE_SHAPEPEN = "shapepen";

		/// 「線」の類別：形状マーカー
		public static final String TYPE_SHAPEMARKERPEN = "shapemarkerpen";

		/// 「線」の類別：形状線ペン
		public static final String TYPE_SHAPEDLINEPEN = "shapedlinepen";

		/// 「線」の類別：形状線マーカー
		public static final String TYPE_SHAPEDLINEMARKERPEN = "shapedlinemarkerpen";

		/// 「線」の類別：カリグラフィーペン
		public static final String TYPE_CALLIGRAPHY = "calligraphy";

		/// 「線」の類別：マーカー
		public static final String TYPE_MARKERPEN = "markerpen";

		/// 「線」の類別：万年筆
		public static final String TYPE_FOUNTAINPEN = "fountainpen";

		/// 「線」の類別：クレヨン
		public static final String TYPE_CRAYONPEN = "crayonpen";

		/// 「線」の類別：水彩画
		public static final String TYPE_PAINTBRUSH = "paintbrush";

		/// 標準：線の太さ：１
		public static final float DEFAULT_LINEWIDTH = 1.0f;

		/// 標準：筆の種類
		public static final String DEFAULT_TYPE = TYPE_STANDARD;

		/// デフォルト：線の破線指定（なし）
		public final static List<Float> DEFAULT_LINEDASH = null;

		/// 線の形式：点線
		public static final String LINEDASH_TYPE_DOTTED = "dotted";
		/// 線の形式：破線
		public static final String LINEDASH_TYPE_DASHED = "dashed";
		/// 線の形式：長破線・二短破線
		public static final String LINEDASH_TYPE_LONG_DASHED_DOUBLE_SHORT_DASHED = "longDashedSoubleShortDashed";
		/// 線の形式：長破線・短破線
		public static final String LINEDASH_TYPE_LONG_DASHED_SHORT_DASHED = "longDashedShortDashed";

		/// デフォルト：線の色：色 黒
		public static final int DEFAULT_LINECOLOR = Color.argb(255, 0x00, 0x00, 0x00);

		/// デフォルト：アルファ値
		public static final float DEFAULT_LINEALPHA = 1.0f;

		/**
		 * Key for the calligraphy nib angle. NtPenPreview reads the NtPenStyle field of the same
		 * name in degrees and converts it to radians for the half-width shift it applies to every
		 * calligraphy preview point. It also passes the degree value unchanged to
		 * CalligraphyFactory.penAngle. For example, 90 moves each point by half the line width
		 * along y and by none along x.
		 */
		public static final String PROPERTY_PENANGLE = "penAngle";
		/**
		 * Key for the calligraphy pen rate. NtPenPreview copies the NtPenStyle field of the same
		 * name straight into CalligraphyFactory.penRate without checking or scaling it, and no
		 * other preview branch reads it.
		 */
		public static final String PROPERTY_PENRATE = "penRate";

		/**
		 * 塗りつぶし・面の属性：塗りつぶし有り・無しの区分
		 */
		public final static String PROPERTY_HAS_FILL = "hasFill";
		/**
		 * 塗りつぶし・面の属性：面の塗りつぶし形式の種別
		 */
		public final static String PROPERTY_FILL_TYPE = "fillType";
		/**
		 * 塗りつぶし・面の属性：面の塗りつぶし色変換の色要素の配列
		 */
		public final static String PROPERTY_FILL_COLORS = "fillColors";
		/**
		 * 塗りつぶし・面の属性：面の塗りつぶし・透明度
		 */
		public final static String PROPERTY_FILL_ALPHA = "fillAlpha";

		/**
		 * 「筆」の共通プロパティ：矢印関係の有効／無効（矢印：開始・終了）/
		 */
		public static final String  PROPERTY_HAS_ARROW = "hasArrow";
		/**
		 * 「筆」の共通プロパティ：矢印の形式／
		 */
		public static final String  PROPERTY_ARROW_TYPE = "ArrowType";
		/**
		 * 「筆」の共通プロパティ：矢印の種別の配列／
		 */
		public static final String  PROPERTY_ARROW_KINDS = "ArrowKinds";
		/**
		 * 「筆」クレヨンのプロパティ：色の密度のプロパティ
		 */
		public static final String  PROPERTY_CRAYON_DENSITY = "density";
		/**
		 * 「筆」クレヨンのプロパティ：クレヨンやかすれの細かさ
		 */
		public static final String  PROPERTY_CRAYON_GRANULARITY = "granularity";
		/**
		 * 「筆」クレヨンのプロパティ：クレヨンの縁のぼかし
		 */
		public static final String  PROPERTY_CRAYON_EDGE_BLUR = "edgeBlur";

		/**
		 * 「筆」Ｎ筆パレットのプロパティ：トランス濃淡
		 */
		public final static String PROPERTY_FOUNTAIN_TRANS = "trans";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：始点停留
		 */
		public final static String PROPERTY_FOUNTAIN_BEGIN_STAY = "beginStay";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：始点停留変化率
		 */
		public final static String PROPERTY_FOUNTAIN_BEGIN_STAY_RATE = "beginStayRate";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：始点停留変化量
		 */
		public final static String PROPERTY_FOUNTAIN_BEGIN_STAY_DELTA = "beginStayDelta";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：始点運筆
		 */
		public final static String PROPERTY_FOUNTAIN_BEGIN_RUN = "beginRun";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：始点運筆変化率
		 */
		public final static String PROPERTY_FOUNTAIN_BEGIN_RUN_RATE = "beginRunRate";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：始点運筆変化量
		 */
		public final static String PROPERTY_FOUNTAIN_BEGIN_RUN_DELTA = "beginRunDelta";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終点停留
		 */
		public final static String PROPERTY_FOUNTAIN_TAIL_STAY = "tailStay";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終点停留変化率
		 */
		public final static String PROPERTY_FOUNTAIN_TAIL_STAY_RATE = "tailStayRate";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終点停留変化量
		 */
		public final static String PROPERTY_FOUNTAIN_TAIL_STAY_DELTA = "tailStayDelta";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終点運筆
		 */
		public final static String PROPERTY_FOUNTAIN_TAIL_RUN = "tailRun";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終点運筆変化率
		 */
		public final static String PROPERTY_FOUNTAIN_TAIL_RUN_RATE = "tailRunRate";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終点運筆変化量
		 */
		public final static String PROPERTY_FOUNTAIN_TAIL_RUN_DELTA = "tailRunDelta";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終端停留
		 */
		public final static String PROPERTY_FOUNTAIN_END_STAY = "endStay";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終端停留変化率
		 */
		public final static String PROPERTY_FOUNTAIN_END_STAY_RATE = "endStayRate";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終端停留変化量
		 */
		public final static String PROPERTY_FOUNTAIN_END_STAY_DELTA = "endStayDelta";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終端運筆
		 */
		public final static String PROPERTY_FOUNTAIN_END_RUN = "endRun";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終端運筆変化率
		 */
		public final static String PROPERTY_FOUNTAIN_END_RUN_RATE = "endRunRate";
		/**
		 * 「筆」Ｎ筆パレットのプロパティ：終端運筆変化量
		 */
		public final static String PROPERTY_FOUNTAIN_END_RUN_DELTA = "endRunDelta";
	}


	/**
	 * 矢印・矢尻のキーワード。
	 *
	 */
	public static class ARROWSTYLE {
		//--------------------------------------------------
		// 矢印関係のキーワード
		//--------------------------------------------------
		/**
		 * 矢印は無し。
		 */
		public final static String TYPE_NONE = "none";
		/**
		 * 始点側矢印のみ設定されている。
		 */
		public final static String TYPE_START_SIDE = "start";
		/**
		 * 終端側矢印のみ設定されている。
		 */
		public final static String TYPE_END_SIDE = "end";
		/**
		 * 始点・終端矢印の両方が設定されている。
		 */
		public final static String TYPE_BOTH_SIDES = "both";

		//--------------------------------------------------
		// 矢尻の種別
		//--------------------------------------------------
		/**
		 * 既定の矢尻。
		 */
		public final static String KIND_DEFAULT = "default";

		//--------------------------------------------------
		// 矢尻の属性：形式
		//--------------------------------------------------
		/**
		 * 矢尻は無し。
		 */
		public final static String ACCESSORY_TYPE_NONE = "none";
		/**
		 * 矢尻の形式：矢尻の先端を閉じない形式。
		 */
		public final static String ACCESSORY_TYPE_BAR = "bar";
		/**
		 * 矢尻の形式：矢印の一片の片矢印形式。
		 */
		public final static String ACCESSORY_TYPE_UPPERSIDE_BAR = "upperSideBar";
		/**
		 * 「線」の矢印の形式：矢印のもう一片の片矢印形式。
		 */
		public final static String ACCESSORY_TYPE_LOWERSIDE_BAR = "lowerSideBar";
	}

	/**
	 * 面・塗りつぶし関係のキーワード。
	 */
	public static class FILLSTYLE {
		//--------------------------------------------------
		// 面のキーワード
		//--------------------------------------------------
		/**
		 * 面の種別：指定なし
		 */
		public final static String TYPE_NONE = "none";
		/**
		 * 面の種別：標準
		 */
		public final static String TYPE_STANDARD = "standard";
		/**
		 * 面の種別：グラデーション
		 */
		public final static String TYPE_GRADATION = "gradation";
	}


	/**
	 * インク定義のキーワード。
	 */
	public static class INKSTYLE {

		//--------------------------------------------------
		// インク定義のキーワード
		//--------------------------------------------------
		/**
		 * インクの形式：標準。
		 */
		public static final String TYPE_STANDARD = "standard";
		/**
		 * インクの形式：グラデーションインク。
		 */
		public static final String TYPE_GRADATION = "gradation";
		/**
		 * インクの形式：２色インク。
		 */
		public static final String TYPE_2COLORS = "2colors";
	}

	/**
	 * クレヨンペン関係のキーワード
	 */
	public class CRAYONSTYLE {
		//--------------------------------------------------
		// クレヨンのキーワード
		//--------------------------------------------------
		/**
		 * 標準：クレヨンの色の密度
		 */
		public static final float DEFAULT_DENSITY_IN_DIALOG = 100f;
		/**
		 * 標準：クレヨンの色の密度
		 */
		public static final float DEFAULT_DENSITY = 1f;
		/**
		 * 標準：クレヨンのかすれ・粗さ
		 */
		public static final float DEFAULT_GRANULARITY_IN_DIALOG = 100f;
		/**
		 * 標準：クレヨンのかすれ・粗さ
		 */
		public static final float DEFAULT_GRANULARITY = 1f;
		/**
		 * 標準：クレヨンの縁のぼかし
		 */
		public static final float DEFAULT_EDGE_BLUR_IN_DIALOG = 0f;
		/**
		 * 標準：クレヨンの縁のぼかし
		 */
		public static final float DEFAULT_EDGE_BLUR = 0f;
	}

	/**
	 * インクスタイルのテンプレート。
	 */
	public class INKTEMPLATE {
		/**
		 * インクスタイルのテンプレート：標準１
		 */
		public final static String BUILTIN1_ID = "com.zenvitec.ink.builtin.standard1";

		/**
		 * インクスタイルのテンプレート：標準２（標準１の色反転）
		 */
		public final static String BUILTIN2_ID = "com.zenvitec.ink.builtin.standard2";

		/**
		 * インクスタイルのテンプレート：標準３
		 */
		public final static String BUILTIN3_ID = "com.zenvitec.ink.builtin.standard3";

		/**
		 * インクスタイルのテンプレート：標準４
		 */
		public final static String BUILTIN4_ID = "com.zenvitec.ink.builtin.standard4";

		/**
		 * インクスタイルのテンプレート：グラデーション
		 */
		public final static String BUILTIN5_ID = "com.zenvitec.ink.gradation";
	}


	/**
	 * ペンスタイルのテンプレート。
	 *
	 */
	public class PENTEMPLATE {
		//--------------------------------------------------
		// ペンスタイルのテンプレート
		//--------------------------------------------------

		/**
		 * ペンスタイルのテンプレート：標準１
		 */
		public final static String BUILTIN1_ID = "com.zenvitec.pen.builtin.standard1";

		/**
		 * ペンスタイルのテンプレート：標準２（標準１の色反転）
		 */
		public final static String BUILTIN2_ID = "com.zenvitec.pen.builtin.standard2";

		/**
		 * ペンスタイルのテンプレート：標準カリグラフィ１
		 */
		public final static String BUILTIN3_ID = "com.zenvitec.pen.builtin.calligraphy1";
		/**
		 * ペンスタイルのテンプレート：標準カリグラフィ２
		 */
		public final static String BUILTIN4_ID = "com.zenvitec.pen.builtin.calligraphy2";
		/**
		 * ペンスタイルのテンプレート： カリグラフプラス
		 */
		public final static String BUILTIN5_ID = "com.zenvitec.pen.calligraphy.plus";

		/**
		 * ペンスタイルのテンプレート：Ｎ筆万年筆１
		 */
		public final static String BUILTIN6_ID = "com.zenvitec.pen.builtin.fountainpen1";
		/**
		 * ペンスタイルのテンプレート：Ｎ筆万年筆２
		 */
		public final static String BUILTIN7_ID = "com.zenvitec.pen.builtin.fountainpen2";
		/**
		 * ペンスタイルのテンプレート：Ｎ筆万年筆３
		 */
		public final static String BUILTIN8_ID = "com.zenvitec.pen.builtin.fountainpen3";
		/**
		 * ペンスタイルのテンプレート：Ｎ筆万年筆４
		 */
		public final static String BUILTIN9_ID = "com.zenvitec.pen.builtin.fountainpen4";

		/**
		 * ペンスタイルのテンプレート： マーカーペン
		 */
		public final static String BUILTIN10_ID = "com.zenvitec.pen.buildin.markerpen";
		/**
		 * ペンスタイルのテンプレート： 形状ボールペン
		 */
		public final static String BUILTIN11_ID = "com.zenvitec.pen.builtin.shapepen";
		/**
		 * ペンスタイルのテンプレート：クレヨン
		 */
		public final static String BUILTIN12_ID = "com.zenvitec.pen.builtin.crayonpen";
		/**
		 * ペンスタイルのテンプレート：水彩画
		 */
		public final static String BUILTIN13_ID = "com.zenvitec.pen.builtin.paintbrush";
	}
}
