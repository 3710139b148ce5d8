/*
 * Checks FFT.fft2 against spectra worked by hand, checks that it agrees with FFT.fft on random
 * data, and checks that FFT.ifft turns a spectrum back into its input. real wraps plain numbers as
 * Complex values with zero imaginary part, and every comparison allows an error of 1e-9.
 */
package net.za.grasser.duplicate.util.fft;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class FFTTest {
	private static Complex[] real(double... values) {
		Complex[] ret = new Complex[values.length];
		for (int i = 0; i < values.length; i++) {
			ret[i] = new Complex(values[i], 0);
		}
		return ret;
	}

	private static void assertComplex(double re, double im, Complex c) {
		assertEquals(re, c.re(), 1e-9);
		assertEquals(im, c.im(), 1e-9);
	}

	@Test
	public void shiftedImpulse() {
		// An impulse at n=1 in four samples gives X[k]=e^(-2πik/4), that is 1, -i, -1, i.
		Complex[] y = FFT.fft2(real(0, 1, 0, 0));
		assertComplex(1, 0, y[0]);
		assertComplex(0, -1, y[1]);
		assertComplex(-1, 0, y[2]);
		assertComplex(0, 1, y[3]);
	}

	@Test
	public void cosineFallsIntoItsBins() {
		double[] x = new double[32];
		for (int n = 0; n < x.length; n++) {
			// Three whole cycles over 32 samples, so the energy lands in bins 3 and 32-3=29, each
			// with magnitude N/2=16, and every other bin is zero.
			x[n] = Math.cos(2 * Math.PI * 3 * n / x.length);
		}
		Complex[] y = FFT.fft2(real(x));
		for (int k = 0; k < y.length; k++) {
			assertEquals("bin " + k, k == 3 || k == 29 ? 16 : 0, y[k].abs(), 1e-9);
		}
	}

	@Test
	public void cachedAndPlainTransformsAgreeAndInvert() {
		// A fixed seed makes the random input the same on every run; 64 is a power of two.
		Random rnd = new Random(7);
		Complex[] x = new Complex[64];
		for (int i = 0; i < x.length; i++) {
			x[i] = new Complex(rnd.nextDouble(), rnd.nextDouble());
		}
		Complex[] y1 = FFT.fft(x);
		Complex[] y2 = FFT.fft2(x);
		for (int i = 0; i < x.length; i++) {
			assertComplex(y1[i].re(), y1[i].im(), y2[i]);
		}
		// ifft gets a copy, so nothing it does to its argument can change y2.
		Complex[] back = FFT.ifft(y2.clone());
		for (int i = 0; i < x.length; i++) {
			assertComplex(x[i].re(), x[i].im(), back[i]);
		}
	}
}
