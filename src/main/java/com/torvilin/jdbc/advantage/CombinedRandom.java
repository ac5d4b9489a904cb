package com.torvilin.jdbc.advantage;

import java.util.Random;

/**
 * Pseudo-random generator combining two multiplicative congruential generators.
 */
public final class CombinedRandom {

	/**
	 * Numbers from which the random value is determined.
	 */
	private int seed1;
	/**
	 * Numbers from which the random value is determined.
	 */
	private int seed2;

	/**
	 * Creates a generator seeded from the current time and java.util.Random.
	 *
	 */
	CombinedRandom() {
		final Random random = new Random();

		this.seed1 = (int)System.currentTimeMillis();
		int seed = random.nextInt();

		// The mask keeps both seeds non-negative and below 2^30, under both moduli used in
		// nextDouble.
		this.seed1 &= 0x3FFFFFFF;
		this.seed2 = seed & 0x3FFFFFFF;
	}

	/**
	 * Creates a generator from the supplied seeds.
	 *
	 * @param value1 The first seed.
	 * @param value2 The second seed.
	 */
	CombinedRandom(int value1, int value2) {
		this.seed1 = value1 & 0x3FFFFFFF;
		this.seed2 = value2 & 0x3FFFFFFF;
	}

	/**
	 * Computes b * x mod d without overflow.
	 *
	 * @param a The quotient of d / b.
	 * @param b The multiplier.
	 * @param c The remainder of d / b.
	 * @param d The modulus.
	 * @param x The current state.
	 * @return The next state.
	 */
	private int multiplyMod(int a, int b, int c, int d, int x) {
		// Splits x so that b*lo and c*hi each stay within int range. Here a = d / b and c = d % b,
		// for example 53668 * 40014 + 12211 = 2147483563.
		int hi = x / a;
		int lo = x - a * hi;
		int t  = b * lo - c * hi;
		return (t<0) ?  (t + d) : t;
	}

	/**
	 * @return A double-precision value with a positive sign.
	 */
	double nextDouble() {
		this.seed1 = multiplyMod(53668, 40014, 12211, 2147483563, this.seed1);
		this.seed2 = multiplyMod(52774, 40692, 3791, 2147483399, this.seed2);
		// z is kept within 1..2147483562. Multiplying by about 1/2147483563 then gives a value
		// strictly between 0 and 1.
		int z = (this.seed1 - this.seed2);
		if (z < 1) {
			z += 2147483562;
		}
		return z * 4.656613E-10;
	}
}
