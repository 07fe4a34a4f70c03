/*
 * Checks the rules behind the features, one test each, through the same emulator driving as
 * FeaturesTest. The rules are operator binding and implicit products, the meaning of the function
 * and integer-operator characters, error results, the four number modes, keypads per base,
 * two's-complement negatives, cursor editing and scrolling, history rotation and reading a saved
 * record that is shorter than usual. Each expected string is what calc returns after clearing,
 * typing and evaluating.
 */
package calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules that the features rest on: the parser, the number formats, the bases, the editor, the
 * history and the saved record.
 */
public class RulesTest extends PhoneTest {

	/**
	 * Equal-rank operators run left to right: (10-2)-3 is 5 and (8/2)/2 is 2.
	 */
	@Test
	public void productsBindBeforeSumsAndBracketsGroup() throws Exception {
		assertEquals("10", calc("2*3+4"));
		assertEquals("5", calc("10-2-3"));
		assertEquals("2", calc("8/2/2"));
		assertEquals("13", calc("2*(3+4)-1"));
		assertEquals("15", calc("((2+3)*(4-1))"));
	}

	/**
	 * Adjacent factors multiply: 3v4 is 3 * sqrt 4 = 6, and 2s30 in degrees is 2 * 0.5.
	 */
	@Test
	public void adjacentFactorsMultiply() throws Exception {
		assertEquals("6.283185307179586", calc("2p"));
		assertEquals("6", calc("2(3)"));
		assertEquals("6", calc("(2)(3)"));
		assertEquals("6", calc("3v4"));
		angle(1);
		assertEquals("1", calc("2s30"));
	}

	/**
	 * m binds only to the next factor, so m5+1 is -5+1. nx1 is ln(e). In degrees, asin 1 = 90,
	 * acos 0.5 = 60 and atan 1 = 45.
	 */
	@Test
	public void prefixFunctionsComputeTheirFunction() throws Exception {
		assertEquals("3", calc("v9"));
		assertEquals("2.718281828459045", calc("x1"));
		assertEquals("1", calc("nx1"));
		assertEquals("3", calc("g1000"));
		assertEquals("4", calc("b(1-5)"));
		assertEquals("-4", calc("m5+1"));
		assertEquals("1", calc("h0"));
		assertEquals("1", calc("H0"));
		assertEquals("0", calc("S0+T0+I0+O1+J0+t0"));
		assertEquals("1.175201193643801", calc("S1"));
		angle(1);
		assertEquals("90", calc("i1"));
		assertEquals("60", calc("o0.5"));
		assertEquals("45", calc("j1"));
	}

	/**
	 * Postfix q squares before + applies. Q runs left to right: 2Q3Q2 is (2^3)^2 = 64, not 2^9. In
	 * 3V8 the left operand is the root index. d scales by a power of ten, and W recalls the
	 * previous answer, 100.
	 */
	@Test
	public void postfixAndBinaryOperators() throws Exception {
		assertEquals("9", calc("3q"));
		assertEquals("10", calc("3q+1"));
		assertEquals("120", calc("5!"));
		assertEquals("1024", calc("2Q10"));
		assertEquals("64", calc("2Q3Q2"));
		assertEquals("2", calc("3V8"));
		assertEquals("2000", calc("2d3"));
		assertEquals("100", calc("d2"));
		assertEquals("100", calc("W"));
	}

	/**
	 * In hex, C is 1100 and A is 1010. This makes \ xor (0110 = 6), | or (1111 = F), & and (1000 =
	 * 8), and # and-not (0100 = 4).
	 */
	@Test
	public void integerOperatorsInHex() throws Exception {
		base(3);
		assertEquals("3", calc("D>2"));
		assertEquals("C", calc("3<2"));
		assertEquals("1", calc("A%3"));
		assertEquals("6", calc("C\\A"));
		assertEquals("F", calc("C|3"));
		assertEquals("8", calc("C&A"));
		assertEquals("4", calc("C#8"));
		assertEquals("2", calc("$5"));
	}

	/**
	 * Unbalanced brackets give ERR.(..., and other failures give ERR. W afterwards gives 0, so an
	 * error zeroes the answer. An empty line gives 0.
	 */
	@Test
	public void errorsShowErrAndZeroTheAnswer() throws Exception {
		assertEquals("ERR.(...", calc("(1+2"));
		assertEquals("ERR.(...", calc("1+2)"));
		assertEquals("ERR.(...", calc(")1("));
		calc("5");
		assertEquals("ERR", calc("1+"));
		assertEquals("0", calc("W"));
		assertEquals("ERR", calc("*3"));
		assertEquals("ERR", calc("2.5!"));
		assertEquals("ERR", calc("1/0"));
		assertEquals("ERR", calc("0/0"));
		assertEquals("ERR", calc("v(0-4)"));
		assertEquals("ERR", calc("i2"));
		assertEquals("0", calc(""));
	}

	/**
	 * None mode keeps the plain form while it fits the line, else it uses an exponent. ENG keeps
	 * four digits with an exponent that is a multiple of 3: 12.35E3 and 123.0E-6. A FIX result too
	 * long for the line falls back to SCI, so 1E25 shows 16 significant digits.
	 */
	@Test
	public void numberFormatsFitTheLine() throws Exception {
		assertEquals("1E25", calc("d25"));
		assertEquals("-0.0000000000000000001", calc("m1d(m19)"));
		assertEquals("1.23456789E-20", calc("1.23456789d(m20)"));
		format(0, "4");
		assertEquals("0.6667", calc("2/3"));
		format(2, "3");
		assertEquals("1.23E4", calc("12345"));
		format(3, "4");
		assertEquals("12.35E3", calc("12345"));
		assertEquals("123.0E-6", calc("0.000123"));
		format(1, "16");
		assertEquals("1.000000000000000E25", calc("d25"));
	}

	/**
	 * In octal no key of 89*#147*0 adds anything. After two page steps the two 7 keys give 77.
	 */
	@Test
	public void binaryAndOctalKeypads() throws Exception {
		base(1);
		press("7*0#1");
		assertEquals("11000|", line());
		base(2);
		command(screen.clearCommand);
		press("89*#147*0");
		assertEquals("", line());
		press("##77");
		command(screen.equalsCommand);
		assertEquals("77", stud.answer);
	}

	/**
	 * -5 shows as its 64-bit two's complement. Pasting that and adding 7 gives 2, so the sign
	 * survives reading it back.
	 */
	@Test
	public void negativeValuesKeepTheirSignThroughTheBases() throws Exception {
		base(3);
		assertEquals("FFFFFFFFFFFFFFFB", calc("0-5"));
		command(screen.clearCommand);
		command(screen.pastAnsCommand);
		type("+7");
		command(screen.equalsCommand);
		assertEquals("2", stud.answer);
		assertEquals("FFFFFFFFFFFFFFFE", calc("0-2"));
		command(screen.convertAnsCommand);
		assertEquals("-2", screen.decAnswerField.getString());
		assertEquals("1", calc("$(0-2)"));
	}

	/**
	 * The first LEFT pair puts the cursor before +. FIRE switches to overwrite, so - replaces +
	 * and keeps its marker. FIRE switches back. Later * overwrites 3, giving 125_-_*.
	 */
	@Test
	public void cursorMovesInsertsAndOverwritesOperatorsWithTheirMarker() throws Exception {
		type("12+3");
		game(Canvas.LEFT);
		game(Canvas.LEFT);
		type("5");
		assertEquals("125+3", line());
		assertEquals("125_+3", stud.formulas[0][0]);
		game(Canvas.FIRE);
		type("-");
		assertEquals("125-3", line());
		assertEquals("125_-3", stud.formulas[0][0]);
		game(Canvas.FIRE);
		game(Canvas.RIGHT);
		game(Canvas.RIGHT);
		game(Canvas.RIGHT);
		command(screen.equalsCommand);
		assertEquals("122", stud.answer);
		game(Canvas.LEFT);
		game(Canvas.FIRE);
		type("*");
		assertEquals("125-*", line());
		assertEquals("125_-_*", stud.formulas[0][0]);
	}

	/**
	 * The visible cursor is entryCursor minus scrollOffset: 25 - 4 = 21. Twelve held LEFT repeats
	 * move 16 places, so repeats speed up.
	 */
	@Test
	public void heldArrowsSpeedUpAndLongLinesScroll() throws Exception {
		type("1234567890123456789012345");
		assertEquals(21, screen.visibleCursor);
		assertEquals(4, screen.scrollOffset);
		for (int i = 0; i < 12; i++)
			screen.keyRepeated(screen.getKeyCode(Canvas.LEFT));
		assertEquals(25 - 16, screen.entryCursor);
		assertEquals(21 - 16, screen.visibleCursor);
		game(Canvas.RIGHT);
		screen.keyPressed(-8);
		assertEquals("123456789023456789012345", line());
	}

	/**
	 * Each base holds nine lines, newest first. The ninth new line drops 1. A second DOWN on an
	 * empty line adds no line. Three UPs from the top reach 7, and evaluating it moves 7 to slot
	 * 0.
	 */
	@Test
	public void historyRotatesLinesAndDropsTheOldest() throws Exception {
		for (int i = 1; i <= 8; i++) {
			type(Integer.toString(i));
			game(Canvas.DOWN);
		}
		assertEquals("1", stud.entries[0][8]);
		type("9");
		game(Canvas.DOWN);
		assertEquals("2", stud.entries[0][8]);
		game(Canvas.DOWN);
		assertEquals("9", stud.entries[0][1]);
		type("0");
		game(Canvas.UP);
		game(Canvas.UP);
		game(Canvas.UP);
		command(screen.equalsCommand);
		assertEquals("7", stud.answer);
		assertEquals("7 0 9 8 6", String.join(" ", stud.entries[0]).substring(0, 9));
	}

	/**
	 * The record holds the answer, 72 line strings, with the second one read into entries[0][0],
	 * and X. Y and the format keep their defaults, and W+X gives 42+5.
	 */
	@Test
	public void aShortRecordKeepsTheDefaultsForTheRest() throws Exception {
		command(screen.exitCommand);
		RecordStore rs = RecordStore.openRecordStore("calc_settings", true);
		int id = rs.enumerateRecords(null, null, false).nextRecordId();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("42");
		for (int i = 0; i < 72; i++)
			out.writeUTF(i == 1 ? "6*7" : "");
		out.writeUTF("5");
		byte[] data = bytes.toByteArray();
		rs.setRecord(id, data, 0, data.length);
		rs.closeRecordStore();
		restart();
		assertFalse(startErrors, startErrors.contains("EXCEPTION"));
		assertEquals("42", stud.answer);
		assertEquals("6*7", stud.entries[0][0]);
		assertEquals("5", stud.xValue);
		assertEquals("0", stud.yValue);
		assertEquals(16, stud.format.digits);
		assertEquals("47", calc("W+X"));
	}
}
