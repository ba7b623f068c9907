package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.List;

//---------------------------------------------------------------
//	HiddenPointsRecord - 隠れ削減点可変レコード。
//
//	A cut stroke keeps the reduced points it lost at its head (magic 5, 6) or tail (7, 8), so that
//	it is drawn over the original curve. Layout in the pen attributes: magic, param, offset (not
//	in old records), point1, point2 (6 and 8 only); floats as 4 big-endian bytes.
//---------------------------------------------------------------

class HiddenPointsRecord {

	byte magic ;
	float param ;		// 実ベジェ上の、見える部分の始まり（頭）または終わり（尾）のパラメータ。
	float offset ;		// 隠れた部分の長さ。
	PointF point1 ;
	PointF point2 ;

	HiddenPointsRecord() {
	}

	/** Decodes the record whose magic byte is at pos. */
	HiddenPointsRecord(List<Byte> attr, int pos) {
		magic = attr.get(pos++) ;
		param = readFloat(attr, pos) ;
		pos += 4 ;
		if(!CI.isHiddenOldRecord(magic)) {
			offset = readFloat(attr, pos) ;
			pos += 4 ;
		}
		point1 = new PointF(readFloat(attr, pos), readFloat(attr, pos + 4)) ;
		pos += 8 ;
		if(CI.isHiddenPoint2Record(magic)) {
			point2 = new PointF(readFloat(attr, pos), readFloat(attr, pos + 4)) ;
		}
	}

	/** Appends the record; its length depends only on the magic. */
	void toBytes(List<Byte> out) {
		out.add(magic) ;
		writeFloat(out, param) ;
		if(!CI.isHiddenOldRecord(magic)) writeFloat(out, offset) ;
		writeFloat(out, point1.x) ;
		writeFloat(out, point1.y) ;
		if(CI.isHiddenPoint2Record(magic)) {
			writeFloat(out, point2.x) ;
			writeFloat(out, point2.y) ;
		}
	}

	private static float readFloat(List<Byte> attr, int pos) {
		int bits = 0 ;
		for(int i = 0 ; i < 4 ; i++) bits = (bits << 8) | (attr.get(pos + i) & 0xFF) ;
		return Float.intBitsToFloat(bits) ;
	}

	private static void writeFloat(List<Byte> out, float f) {
		int bits = Float.floatToIntBits(f) ;
		for(int i = 3 ; i >= 0 ; i--) out.add((byte)(bits >> (8 * i))) ;
	}
}
