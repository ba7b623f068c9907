package com.zenvitec.ci;

// Random 再現版
public class RandomGenerator {

	int seed ;
	float nextGaussian ;
	boolean haveNextGaussian = false ;

	//-----------------------------------------------------------------------------
	//	seed 設定・Random コンストラクタ
	//-----------------------------------------------------------------------------

	void setSeed(int s) {
		// Any int is accepted. After the first draw the state stays in 0 to 2^30 - 1, because only
		// the low 30 bits of the product are kept.
		seed = s ;							// 符合付 32 bit で計算。
		haveNextGaussian = false ;			// a Gaussian cached under the old seed is dropped.

		// The first ten values are dropped after every reseed.
		for(int i = 0 ; i < 10 ; i++) {		// 最初の 10 回は捨てる。
			nextInt() ;
		}
	}

	// 通常のコンストラクタ。

	public RandomGenerator() {
		setSeed(2125315759) ;
	}

	//-----------------------------------------------------------------------------
	//	Random#nextXXX
	//
	//-----------------------------------------------------------------------------

	int nextInt() {

		// 30 bit に制限。
		return seed = ((int)(1566083941L * seed + 1) & 0x3FFF_FFFF) ;
	}

		// 浮動小数点の精度維持のため 30bit に制限。
		// 0x3FFFFFFF + 1 = 0x40000000 が最大の値で、2の累乗。
		// A float holds 24 bits, so the top 24 of the 30 are used and the value stays below 1.
	float nextFloat() {
		return (nextInt() >> 6) / (float)(1 << 24) ;
	}

	int nextInt(int range) {
		return (int)(nextFloat() * range) ;
	}

	double nextDouble() {
		// This is an exact division by 2^30, so the value lies in [0, 1).
		return nextInt() / (double)(1 << 30) ;
	}

	/**
	 * Returns the next Gaussian distributed value with mean 0 and
	 * standard deviation 1 (polar method).
	 */
	public float nextGaussian() {

		if (haveNextGaussian) {
			haveNextGaussian = false;
			return nextGaussian ;
		} else {
			double v1, v2, s ;
			do {
				v1 = 2 * nextDouble() - 1 ;		// between -1.0 and 1.0
				v2 = 2 * nextDouble() - 1 ;		// between -1.0 and 1.0
				// s must lie inside the unit circle and must not be 0, where the log is undefined.
				s = v1 * v1 + v2 * v2 ;
			} while (s >= 1 || s == 0) ;

			// StrictMath keeps results the same on every platform. Each pass makes two values, and
			// the second is cached for the next call.
			double multiplier = StrictMath.sqrt(-2 * StrictMath.log(s)/s) ;
			nextGaussian = (float)(v2 * multiplier) ;
			haveNextGaussian = true ;

			return (float)(v1 * multiplier) ;
		}
	}

}
