/*
 * Holds a complex number as two final doubles. Every operation builds a new Complex and leaves
 * both operands unchanged, so one instance can be passed around and kept without being changed
 * later.
 */
package net.za.grasser.duplicate.util.fft;

/**
 * An immutable complex number.
 */
public class Complex {
	private final double re;
	private final double im;

	public Complex(final double pReal, final double pImag) {
		this.re = pReal;
		this.im = pImag;
	}

	public double re() {
		return this.re;
	}

	public double im() {
		return this.im;
	}

	public Complex plus(final Complex b) {
		return new Complex(this.re + b.re, this.im + b.im);
	}

	public Complex minus(final Complex b) {
		return new Complex(this.re - b.re, this.im - b.im);
	}

	public Complex times(final Complex b) {
		// Uses the usual product rule, so (1+2i)(3+4i) gives re 3-8 = -5 and im 4+6 = 10.
		return new Complex(this.re * b.re - this.im * b.im, this.re * b.im + this.im * b.re);
	}

	public Complex times(final double alpha) {
		return new Complex(alpha * this.re, alpha * this.im);
	}

	public Complex conjugate() {
		return new Complex(this.re, -this.im);
	}

	/**
	 * @return the magnitude
	 */
	public double abs() {
		return Math.hypot(this.re, this.im);
	}

	/**
	 * @return the squared magnitude, re * re + im * im
	 */
	public double scale() {
		// Skips the square root, so 3+4i gives 25 here where abs() gives 5.
		return this.re * this.re + this.im * this.im;
	}
}
