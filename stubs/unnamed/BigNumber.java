/*
 * Stand-in for the outside floating point class that MainScreen computes with, which no registry
 * serves. Written from MainScreen's calls alone: it keeps a number in java.math.BigDecimal with 40
 * significant digits and hands the functions on to big-math's BigDecimalMath. NaN and the
 * infinities are kept as a double, and any operation on them, or outside what BigDecimal can
 * hold, gives what double arithmetic gives.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.function.BinaryOperator;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.function.UnaryOperator;

import ch.obermuhlner.math.big.BigDecimalMath;

public final class BigNumber {
	private static final MathContext MC = new MathContext(40);
	private static final BigInteger TWO_TO_64 = BigInteger.ONE.shiftLeft(64);
	public static final BigNumber ZERO = new BigNumber(0);
	public static final BigNumber PI = new BigNumber(BigDecimalMath.pi(MC));
	/**
	 * value is null for NaN and the infinities, which special then holds.
	 */
	private BigDecimal value;
	private double special;

	public BigNumber() {
		this(0);
	}

	public BigNumber(int a) {
		assign(a);
	}

	public BigNumber(BigNumber a) {
		assign(a);
	}

	public BigNumber(String str) {
		assign(str);
	}

	public BigNumber(String str, int radix) {
		assign(str, radix);
	}

	private BigNumber(BigDecimal a) {
		value = a;
	}

	public void assign(int a) {
		value = BigDecimal.valueOf(a);
	}

	public void assign(BigNumber a) {
		value = a.value;
		special = a.special;
	}

	public void assign(String str) {
		assign(str, 10);
	}

	/**
	 * Radix 10 reads sign, point and an E exponent; 2, 8 and 16 read integer digits, where 64
	 * digits of two's complement with the top bit set are a negative value. Text that is no number
	 * gives NaN.
	 */
	public void assign(String str, int radix) {
		try {
			if (radix == 10) {
				value = new BigDecimal(str);
			} else {
				BigInteger i = new BigInteger(str, radix);
				if (i.bitLength() == 64)
					i = i.subtract(TWO_TO_64);
				value = new BigDecimal(i);
			}
		} catch (NumberFormatException e) {
			set(Double.NaN);
		}
	}

	private void set(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			value = null;
			special = d;
		} else {
			value = BigDecimal.valueOf(d);
		}
	}

	private double toDouble() {
		return value != null ? value.doubleValue() : special;
	}

	private void apply(UnaryOperator<BigDecimal> exact, DoubleUnaryOperator inexact) {
		if (value != null) {
			try {
				value = exact.apply(value);
				return;
			} catch (ArithmeticException e) {
			}
		}
		set(inexact.applyAsDouble(toDouble()));
	}

	private void apply(BigNumber a, BinaryOperator<BigDecimal> exact, DoubleBinaryOperator inexact) {
		if (value != null && a.value != null) {
			try {
				value = exact.apply(value, a.value);
				return;
			} catch (ArithmeticException e) {
			}
		}
		set(inexact.applyAsDouble(toDouble(), a.toDouble()));
	}

	public void add(BigNumber a) {
		apply(a, (x, y) -> x.add(y, MC), (x, y) -> x + y);
	}

	public void add(int a) {
		add(new BigNumber(a));
	}

	public void subtract(BigNumber a) {
		apply(a, (x, y) -> x.subtract(y, MC), (x, y) -> x - y);
	}

	public void subtract(int a) {
		subtract(new BigNumber(a));
	}

	public void multiply(BigNumber a) {
		apply(a, (x, y) -> x.multiply(y, MC), (x, y) -> x * y);
	}

	public void multiply(int a) {
		multiply(new BigNumber(a));
	}

	public void divide(BigNumber a) {
		apply(a, (x, y) -> x.divide(y, MC), (x, y) -> x / y);
	}

	public void divide(int a) {
		divide(new BigNumber(a));
	}

	/**
	 * The remainder takes the dividend's sign.
	 */
	public void mod(BigNumber a) {
		apply(a, (x, y) -> x.remainder(y, MC), (x, y) -> x % y);
	}

	/**
	 * -1, 0 or 1, and 2 when either side is NaN.
	 */
	private int compare(BigNumber a) {
		if (isNan() || a.isNan())
			return 2;
		if (value == null || a.value == null)
			return Double.compare(toDouble(), a.toDouble());
		return value.compareTo(a.value);
	}

	public boolean greaterThan(BigNumber a) {
		return compare(a) == 1;
	}

	public boolean lessThan(BigNumber a) {
		return compare(a) == -1;
	}

	public boolean lessThan(int a) {
		return lessThan(new BigNumber(a));
	}

	public boolean greaterEqual(BigNumber a) {
		int c = compare(a);
		return c == 0 || c == 1;
	}

	public boolean equalTo(BigNumber a) {
		return compare(a) == 0;
	}

	public boolean equalTo(int a) {
		return equalTo(new BigNumber(a));
	}

	public boolean isZero() {
		return value != null && value.signum() == 0;
	}

	public boolean isNan() {
		return value == null && Double.isNaN(special);
	}

	public boolean isIntegral() {
		return value != null && value.stripTrailingZeros().scale() <= 0;
	}

	public void floor() {
		apply(x -> x.setScale(0, RoundingMode.FLOOR), Math::floor);
	}

	/**
	 * To the nearest integer, halves away from zero.
	 */
	public void round() {
		apply(x -> x.setScale(0, RoundingMode.HALF_UP), d -> d);
	}

	public void abs() {
		apply(BigDecimal::abs, Math::abs);
	}

	public void negate() {
		apply(BigDecimal::negate, d -> -d);
	}

	public void square() {
		multiply(this);
	}

	public void sqrt() {
		apply(x -> BigDecimalMath.sqrt(x, MC), Math::sqrt);
	}

	/**
	 * The n-th root of this value; an odd root of a negative value is negative.
	 */
	public void nthRoot(BigNumber n) {
		if (value != null && value.signum() < 0 && n.isIntegral()
				&& n.value.toBigInteger().testBit(0)) {
			negate();
			nthRoot(n);
			negate();
			return;
		}
		apply(n, (x, y) -> BigDecimalMath.root(x, y, MC), (x, y) -> Math.pow(x, 1 / y));
	}

	public void pow(BigNumber a) {
		apply(a, (x, y) -> BigDecimalMath.pow(x, y, MC), Math::pow);
	}

	public void exp() {
		apply(x -> BigDecimalMath.exp(x, MC), Math::exp);
	}

	/**
	 * Ten to the power of this value.
	 */
	public void exp10() {
		apply(x -> BigDecimalMath.pow(BigDecimal.TEN, x, MC), d -> Math.pow(10, d));
	}

	public void ln() {
		apply(x -> BigDecimalMath.log(x, MC), Math::log);
	}

	public void log10() {
		apply(x -> BigDecimalMath.log10(x, MC), Math::log10);
	}

	public void sin() {
		apply(x -> BigDecimalMath.sin(x, MC), Math::sin);
	}

	public void cos() {
		apply(x -> BigDecimalMath.cos(x, MC), Math::cos);
	}

	public void tan() {
		apply(x -> BigDecimalMath.tan(x, MC), Math::tan);
	}

	public void asin() {
		apply(x -> BigDecimalMath.asin(x, MC), Math::asin);
	}

	public void acos() {
		apply(x -> BigDecimalMath.acos(x, MC), Math::acos);
	}

	public void atan() {
		apply(x -> BigDecimalMath.atan(x, MC), Math::atan);
	}

	public void sinh() {
		apply(x -> BigDecimalMath.sinh(x, MC), Math::sinh);
	}

	public void cosh() {
		apply(x -> BigDecimalMath.cosh(x, MC), Math::cosh);
	}

	public void tanh() {
		apply(x -> BigDecimalMath.tanh(x, MC), Math::tanh);
	}

	public void asinh() {
		apply(x -> BigDecimalMath.asinh(x, MC), d -> Math.log(d + Math.sqrt(d * d + 1)));
	}

	public void acosh() {
		apply(x -> BigDecimalMath.acosh(x, MC), d -> Math.log(d + Math.sqrt(d * d - 1)));
	}

	public void atanh() {
		apply(x -> BigDecimalMath.atanh(x, MC), d -> Double.NaN);
	}

	/**
	 * Of an integral value; a negative one gives NaN.
	 */
	public void factorial() {
		apply(x -> BigDecimalMath.factorial(x.intValueExact()), d -> Double.NaN);
	}

	private void bitwise(BigNumber a, BinaryOperator<BigInteger> op) {
		apply(a, (x, y) -> new BigDecimal(op.apply(x.toBigInteger(), y.toBigInteger())),
				(x, y) -> Double.NaN);
	}

	public void xor(BigNumber a) {
		bitwise(a, BigInteger::xor);
	}

	public void or(BigNumber a) {
		bitwise(a, BigInteger::or);
	}

	public void and(BigNumber a) {
		bitwise(a, BigInteger::and);
	}

	public void andNot(BigNumber a) {
		bitwise(a, BigInteger::andNot);
	}

	/**
	 * Times 2 to the power n.
	 */
	public void scaleByPowerOfTwo(int n) {
		BigNumber scale = new BigNumber(2);
		scale.pow(new BigNumber(n));
		multiply(scale);
	}

	/**
	 * The integer part as an int; zero for NaN.
	 */
	public int toInteger() {
		return value != null ? value.intValue() : (int) special;
	}

	/**
	 * The None form with 16 digits, which reads back to the same value.
	 */
	public String toString() {
		return toString(new DisplayFormat());
	}

	/**
	 * Radix 10 as toString(); 2, 8 and 16 give the integer digits, upper case, a negative value as
	 * its 64-bit two's complement.
	 */
	public String toString(int radix) {
		if (radix == 10 || value == null)
			return toString();
		BigInteger i = value.toBigInteger();
		if (i.signum() < 0)
			i = i.add(TWO_TO_64);
		return i.toString(radix).toUpperCase();
	}

	/**
	 * At most format.columns characters in format.mode: 0 None, up to format.digits significant
	 * digits, plain while that fits, else with an exponent; 1 FIX, format.digits digits after the
	 * point; 2 SCI, format.digits significant digits with one before the point; 3 ENG, as SCI
	 * with an exponent that is a multiple of 3. Fewer digits are shown where these don't fit.
	 */
	public String toString(DisplayFormat format) {
		if (value == null)
			return Double.isNaN(special) ? "nan" : special > 0 ? "inf" : "-inf";
		String text;
		int digits = format.digits;
		do {
			text = format(format.mode, digits--, format.columns);
		} while (text.length() > format.columns && digits > 0);
		return text.replace('.', format.decimalPoint);
	}

	private String format(int mode, int digits, int columns) {
		if (mode == 1) {
			String plain = value.setScale(digits, RoundingMode.HALF_UP).toPlainString();
			if (plain.length() <= columns)
				return plain;
			mode = 2;
		}
		BigDecimal rounded = value.signum() == 0 ? BigDecimal.ZERO
				: value.round(new MathContext(Math.max(digits, 1), RoundingMode.HALF_UP));
		if (mode == 0) {
			rounded = rounded.stripTrailingZeros();
			if (rounded.toPlainString().length() <= columns)
				return rounded.toPlainString();
		}
		int exponent = rounded.precision() - rounded.scale() - 1;
		int shift = mode == 3 ? Math.floorMod(exponent, 3) : 0;
		BigDecimal mantissa = rounded.movePointLeft(exponent - shift);
		if (mode != 0)
			mantissa = mantissa.setScale(Math.max(digits - 1 - shift, 0), RoundingMode.HALF_UP);
		return mantissa.toPlainString() + "E" + (exponent - shift);
	}
}
