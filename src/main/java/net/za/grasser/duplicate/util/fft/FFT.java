package net.za.grasser.duplicate.util.fft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.za.grasser.duplicate.util.res.Debug;

/**
 * Radix-2 FFT helpers, window tables and their twiddle-factor cache. Every transform requires the
 * input length to be a power of two.
 */
public class FFT {
	/** Hold cached tables in memory which are one power of two apart for speed **/
	private static final List<Complex[]> table = Collections.synchronizedList(new ArrayList<Complex[]>(16));

	static {
		// Preloads exponents 0 to 16, so half-lengths up to 65536 never need a table built at run
		// time.
		for (int i = 0; i < 17; i++) {
			FFT.fillTable(i);
		}
	}

	private static final synchronized void fillTable(final int i) {
		int N = (int) Math.pow(2, i);
		Complex[] te = new Complex[N];
		for (int k = 0; k < N; k++) {
			double kth = -2 * k * Math.PI / (N << 1);
			te[k] =  new Complex(Math.cos(kth), Math.sin(kth));
		}

		// Entry i holds the N = 2^i factors e^(-i*pi*k/N), which is the twiddle set for a combined
		// length of 2N. For example, i = 2 gives 4 factors for an 8-point merge. Tables are added
		// in order, and a table another thread has added meanwhile is not added twice.
		if (table.size() == i) {
			table.add(te);
		}
	}

	/**
	 * Maps a power of two to its exponent. The switch avoids log rounding for the cached sizes;
	 * other values fall back to log2, which truncates toward zero.
	 */
	private final static int lookup(int N) {
		switch (N) {
			case 1: { return 0; }
			case 2: { return 1; }
			case 4: { return 2; }
			case 8: { return 3; }
			case 16: { return 4; }
			case 32: { return 5; }
			case 64: { return 6; }
			case 128: { return 7; }
			case 256: { return 8; }
			case 512: { return 9; }
			case 1024: { return 10; }
			case 2048: { return 11; }
			case 4096: { return 12; }
			case 8192: { return 13; }
			case 16384: { return 14; }
			case 32768: { return 15; }
			case 65536: { return 16; }
		}

		return (int) (Math.log(N) / Math.log(2));
	}

	// private constructor.
	private FFT() { }

	// compute the FFT of x[], assuming its length is a power of 2.
	public static Complex[] fft(Complex[] x) {
		int N = x.length;
		Complex[] y = new Complex[N];

		// base case
		if (N == 1) {
			y[0] = x[0];
			return y;
		}

		// radix 2 Cooley-Tukey FFT
		if (N % 2 != 0) {
			throw new RuntimeException(Debug.getString(FFT.class, 1));
		}
		// Integer division by 2 through a shift. Here N is even and at least 2.
		Complex[] even = new Complex[N >> 1];
		Complex[] odd = new Complex[N >> 1];

		//even = elements of x[] with even indices
		for (int k = 0; k < N >> 1; k++) {
			even[k] = x[k << 1];
		}
		// odd  = elements of x[] with odd indices
		for (int k = 0; k < N >> 1; k++) {
			odd[k] = x[(k << 1) + 1];
		}

		// compute FFT of each half
		Complex[] q = fft(even);
		Complex[] r = fft(odd);

		// combine
		for (int k = 0; k < N >> 1; k++) {
			// Twiddle factors are recomputed on every merge. fft2 reads the same values from the
			// cache.
			double kth = -2 * k * Math.PI / N;
			Complex wk = new Complex(Math.cos(kth), Math.sin(kth));
			y[k] = q[k].plus(wk.times(r[k]));
			y[k + (N >> 1)] = q[k].minus(wk.times(r[k]));
		}
		return y;
	}

	// compute the FFT of x[], assuming its length is a power of 2.
	public static Complex[] fft2(Complex[] x) {
		int N = x.length;
		Complex[] y = new Complex[N];

		// base case
		if (N == 1) {
			y[0] = x[0];
			return y;
		}

		// radix 2 Cooley-Tukey FFT
		if (N % 2 != 0) {
			throw new RuntimeException(Debug.getString(FFT.class, 1));
		}
		// From this point N is the half length, so table entry log2(N) holds exactly the N
		// twiddles this merge needs.
		N >>= 1;
		Complex[] even = new Complex[N];
		Complex[] odd = new Complex[N];

		//even = elements of x[] with even indices
		for (int k = 0; k < N; k++) {
			even[k] = x[k << 1];
		}
		// odd  = elements of x[] with odd indices
		for (int k = 0; k < N; k++) {
			odd[k] = x[(k << 1) + 1];
		}

		// compute FFT of each half
		Complex[] q = fft2(even);
		Complex[] r = fft2(odd);

		// look up the cached twiddle factors, building them if missing
		Complex[] te = null;
		// A missing index makes get throw. The exception is swallowed so the table is built below.
		try {
			te = table.get(FFT.lookup(N));
		} catch (Exception ignore) {
		}
		if (te == null) {
			int l = lookup(N);
			fillTable(l);
			te = table.get(l);
		}

		// combine
		for (int k = 0; k < N; k++) {
			Complex wk = te[k].times(r[k]);
			y[k] = q[k].plus(wk);
			y[k + N] = q[k].minus(wk);
		}

		return y;
	}
	
	// compute the inverse FFT of x[], assuming its length is a power of 2
	public static Complex[] ifft(Complex[] x) {
		int N = x.length;
		// Inverse as conj(fft(conj(x)))/N. For N = 4 every output is scaled by 0.25.
		double one_over_N = 1. / (double) N;

		// take conjugate, into a copy so the caller's array is kept
		Complex[] c = new Complex[N];
		for (int i = 0; i < N; i++) {
			c[i] = x[i].conjugate();
		}

		// compute forward FFT
		Complex[] y = fft(c);

		// take conjugate again
		for (int i = 0; i < N; i++) {
			y[i] = y[i].conjugate();
		}

		// divide by N
		for (int i = 0; i < N; i++) {
			y[i] = y[i].times(one_over_N);
		}

		return y;
	}

	// compute the circular convolution of x and y
	public static Complex[] convolve(Complex[] x, Complex[] y) {
		if (x.length != y.length) {
			throw new RuntimeException(Debug.getString(FFT.class, 2));
		}

		int N = x.length;

		// should probably pad x and y with 0s so that they have same length
		// and are powers of 2
		Complex[] a = fft(x);
		Complex[] b = fft(y);
		Complex[] c = new Complex[N];
		// take element wise product of a[] and b[]
		for (int i = 0; i < N; i++) {
			c[i] = a[i].times(b[i]);
		}

		return ifft(c);
	}

	/**
	 * Setup raised cosine window
	 * 
	 * 0.0 < alpha < 1.0
	 * 
	 * <code>
	 * w[n] = (a) + (1-a) cos (2*pi*n / len)
	 * </code>
	 * @param len int 
	 * @param alpha double  
	 * @return double[] raised cosine window
	 */
	public static double[] setupRaisedCosineWindow(final int len, final double alpha) {
		// The bounds are exclusive. Hanning (0.5) and Hamming (0.54) both fall inside them.
		if ((alpha <= 0.0) || (alpha >= 1.0)) {
			throw new IllegalArgumentException(Debug.getString(FFT.class, 3));
		}

		int i = 0;
		int j = 0;
		// Samples run from n = -len/2 to len/2 - 1. With an odd len the last slot stays 0.0.
		int l = len >> 1; //l = len / 2;

		double[] win_tbl = new double[len];
		double two_x_pi = (2.0 * Math.PI);
		double one_min_alpha = 1 - alpha;
		for (i = -l; i < l; i++) {
			//w[n] = (a) + (1-a) * cos (2*pi*n / len)
			win_tbl[j++] = alpha + (one_min_alpha * Math.cos(two_x_pi * (double) i / len));
		}

		return win_tbl;
	}

	public static double[] setupHanningWindow(final int len) {
		return setupRaisedCosineWindow(len, 0.5);
	}

	public static double[] setupHammingWindow(final int len) {
		return setupRaisedCosineWindow(len, 0.54);
	}

	public static double[] setupWelchWindow(final int len) {
		double[] win_tbl = new double[len];

		for (int i = 0; i < len; i++) {
			// Uses integer len/2 as both centre and scale. For len = 8, i = 0 gives 0 and i = 4
			// gives 1.
			win_tbl[i] = 1 - Math.pow(((double) i - (len >> 1)) / (len >> 1), 2.0);
		}

		return win_tbl;
	}

	public static double[] setupBartlettWindow(final int len) {
		int j = 0;

		double[] win_tbl = new double[len];
		// The loop counter is a double, so 2*i/len is real division. For len = 4 the values are
		// 0.5, 1, 1, 0.5.
		for (double i = -(len >> 1); i < len >> 1; i++) {
			if (i < 0) {
				win_tbl[j++] = 1 + 2 * i / len;
			} else {
				win_tbl[j++] = 1 - 2 * i / len;
			}
		}

		return win_tbl;
	}

	/*
     * Make a Kaiser window with a given shape
     * len is the length of the window, alpha the shape parameter
     */
	public static double[] setupKaiserWindow(final int len, final double alpha) {
		double sumvalue = 0.0;
		int i = 0;
		double[] window = new double[len];

		//Create left window
		for (i = 0; i < len >> 1; i++) {
			// The running sum of I0 values is a cumulative window. After normalising by the total
			// and taking the square root, it rises to 1 at the centre.
			sumvalue += BesselI0(Math.PI * alpha * Math.sqrt(1.0 - Math.pow((4.0 * i / len) - 1, 2.0)));
			window[i] = sumvalue;
		}

		// Adds the centre term so the final total is the divisor that normalises the left half.
		sumvalue += BesselI0(Math.PI * alpha * Math.sqrt(1.0 - Math.pow((4.0 * (len >> 1) / len) - 1, 2.0)));

		/*
		 *  Create right window by mirroring the left side of the window
		 */
		for (i = 0; i < len >> 1; i++) {
			window[i] = Math.sqrt(window[i] / sumvalue);
			// Mirroring fills the right half. With an odd len the middle slot stays 0.0.
			window[len - 1 - i] = window[i];
		}

		return window;
	}

	/*
     * Rational approximation of the zeroth order modified Bessel function.
     */
	private static double BesselI0(final double x) {
		// Returns I0(0) = 1 exactly without evaluating the polynomials.
		if (x == 0.0) {
			return 1.0;
		}

		final double z = x * x;

		final double numerator =
				(z * (z * (z * (z * (z * (z * (z * (z * (z * (z * (z * (z * (z * (z
						* 2.10580722890567e-23
						+ 3.80715242345326e-20)
						+ 4.794402575483e-17)
						+ 4.35125971262668e-14)
						+ 3.0093112711296e-11)
						+ 1.60224679395361e-08)
						+ 6.54858370096785e-06)
						+ 0.00202591084143397)
						+ 0.463076284721)
						+ 75.4337328948189)
						+ 8307.92541809429)
						+ 571661.130563785)
						+ 2.16415572361227E7)
						+ 3.56644482244025E8)
						+ 1.44048298227235E9);

		final double denominator =
				(z * (z * (z - 3076.46912682801)
						+ 3.47626332405882E6)
						- 1.44048298227235E9);

		return -numerator / denominator;
	}

	public static Complex[] window(Complex[] buf, final double[] win_tbl) {
		if (win_tbl != null) {
			int i = 0;
			int len = buf.length;

			for (i = 0; i < len; i++) {
				//check for NaN
				if (win_tbl[i] == win_tbl[i]) {
					//elementwise multiplication by window vector
					buf[i] = buf[i].times(win_tbl[i]);
				} else {
					//NaN entries are replaced with Double.MIN_VALUE
					buf[i] = new Complex(Double.MIN_VALUE, 0.0);
				}
			}
		}
		return (buf);
	}
}
