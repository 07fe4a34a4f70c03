/*
 * Drives each calculator feature through the emulator that PhoneTest starts, sending keys and
 * commands to the MainScreen and checking the Stud fields they change. A line is read as
 * stud.entries[baseMode][lineIndex], so every base keeps its own history. stud.formulas holds the
 * same line, with an underscore before operators such as * and +. Each test starts from a fresh
 * launch, and the saved record is deleted after it.
 */
package calc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.MainScreen;

/**
 * One test for each thing the calculator offers, run through Stud and MainScreen as the host joins
 * them.
 */
public class FeaturesTest extends PhoneTest {

	/**
	 * The start must print no EXCEPTION text. The default command set has 13 entries, and the
	 * mixed-fraction command is not among them until Settings adds it.
	 */
	@Test
	public void startShowsTheKeypadAndAnswerWithTheAllowedCommands() throws Exception {
		assertFalse(startErrors, startErrors.contains("EXCEPTION"));
		assertEquals("1.5.0", stud.version);
		assertEquals("DEFAULT", stud.profile);
		assertEquals("0", stud.answer);
		assertEquals("", stud.entries[3][8]);
		assertEquals(13, commands().size());
		assertFalse(commands().contains(screen.ansToMixedCommand));
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, screen.getWidth() / 6, screen.getHeight() - 20, 1, 1);
		assertEquals(0x004154, pixel[0] & 0xffffff);
	}

	/**
	 * Trace: 1 is on page 0, # steps to the next page, where 2 gives *, and the page falls back to
	 * 0, so the next 2 is a plain 2. Then ## steps two pages and 5 gives x. A repaint must
	 * reproduce the same pixels.
	 */
	@Test
	public void typingInsertsThePageCharacterAndHashStepsPagesForOneKey() throws Exception {
		press("1#22##");
		painted();
		press("5");
		assertEquals("1*2x", line());
		assertEquals("1_*2x", stud.formulas[0][0]);
		assertEquals(0, screen.keyPage);
		int[] afterKey = painted();
		screen.repaint();
		assertArrayEquals(painted(), afterKey);
	}

	/**
	 * The delete command and keyPressed(-8) each drop the last digit. At the start of the line
	 * there is no character before the cursor, so the 1 under it goes.
	 */
	@Test
	public void deleteRemovesTheCharacterBeforeTheCursorOrUnderIt() throws Exception {
		type("1234");
		command(screen.deleteCommand);
		screen.keyPressed(-8);
		assertEquals("12", line());
		game(Canvas.LEFT);
		game(Canvas.LEFT);
		command(screen.deleteCommand);
		assertEquals("2", line());
	}

	/**
	 * Under the default settings keyPressed(-10) evaluates, as the equals command does.
	 */
	@Test
	public void evaluateByCommandOrDialKey() throws Exception {
		type("1+2*3");
		command(screen.equalsCommand);
		assertEquals("7", stud.answer);
		type("-8");
		screen.keyPressed(-10);
		assertEquals("-1", stud.answer);
	}

	/**
	 * Angle choice 1 is degrees, 2 gradians and 3 turns: a quarter turn has sine 1, and asin 1
	 * gives 0.25. Choice 0 is radians, with p as pi.
	 */
	@Test
	public void angleUnitConvertsTrigonometricArguments() throws Exception {
		angle(1);
		assertEquals("1", calc("s90"));
		angle(2);
		assertEquals("1", calc("s100"));
		angle(3);
		assertEquals("1", calc("s0.25"));
		assertEquals("0.25", calc("i1"));
		angle(0);
		assertEquals("1", calc("s(p/2)"));
	}

	/**
	 * The 12 typed in decimal is still there on return. In binary, the keys 1, 0 and 1 give the
	 * answer 101.
	 */
	@Test
	public void numberBaseReadsAndShowsDigitsAndKeepsItsOwnLines() throws Exception {
		type("12");
		base(3);
		assertEquals("FF", calc("FF"));
		base(1);
		press("1");
		press("0");
		press("1");
		command(screen.equalsCommand);
		assertEquals("101", stud.answer);
		base(0);
		assertEquals("12", line());
	}

	@Test
	public void historyWalksTheLinesAndEvaluatingAnOlderLineBringsItToTheTop() throws Exception {
		type("1");
		command(screen.equalsCommand);
		game(Canvas.DOWN);
		assertEquals("", line());
		type("2");
		game(Canvas.UP);
		assertEquals("1", line());
		command(screen.equalsCommand);
		assertEquals(0, screen.lineIndex);
		assertEquals("1", stud.entries[0][0]);
		assertEquals("2", stud.entries[0][1]);
	}

	@Test
	public void clearEmptiesTheLineAndShowsZero() throws Exception {
		type("5*5");
		command(screen.equalsCommand);
		command(screen.clearCommand);
		assertEquals("", line());
		assertEquals("", stud.formulas[0][0]);
		assertEquals("0", stud.answer);
	}

	/**
	 * Stored values are kept as decimal text, and the X and Y keys read them back: 7 * 3 = 21.
	 */
	@Test
	public void ansToXAndYStoreTheAnswerForTheirKeys() throws Exception {
		calc("7");
		command(screen.storeXCommand);
		calc("3");
		command(screen.storeYCommand);
		assertEquals("7", stud.xValue);
		assertEquals("21", calc("X*Y"));
	}

	/**
	 * Paste writes the answer in the current base, into that base's own line, so the hex line
	 * shows FF alone.
	 */
	@Test
	public void pastAnsInsertsTheAnswerInTheCurrentBase() throws Exception {
		calc("255");
		command(screen.clearCommand);
		command(screen.pastAnsCommand);
		assertEquals("255", line());
		base(3);
		command(screen.pastAnsCommand);
		assertEquals("FF", line());
	}

	@Test
	public void constantsInsertTheChosenValueAndCancelReturns() throws Exception {
		command(screen.constantsCommand);
		List list = shown(List.class);
		assertEquals(16, list.size());
		list.setSelectedIndex(0, true);
		command(List.SELECT_COMMAND);
		assertSame(screen, shown(MainScreen.class));
		assertEquals("9.80665", line());
		command(screen.constantsCommand);
		command(screen.cancelCommand);
		assertSame(screen, shown(MainScreen.class));
		assertEquals("9.80665", line());
	}

	/**
	 * FIX 3 gives 0.667. A request for 99 digits keeps 16. An empty precision still closes the
	 * form and keeps 16.
	 */
	@Test
	public void numberFormatSetsModeAndCappedPrecisionAndReevaluates() throws Exception {
		calc("2/3");
		format(1, "3");
		assertEquals("0.667", stud.answer);
		format(2, "99");
		assertEquals(16, stud.format.digits);
		assertEquals("6.666666666666667E-1", stud.answer);
		format(1, "");
		assertSame(screen, shown(MainScreen.class));
		assertEquals("0.6666666666666667", stud.answer);
	}

	@Test
	public void convertAnsShowsTheAnswerInEveryBase() throws Exception {
		calc("255");
		command(screen.convertAnsCommand);
		Form form = shown(Form.class);
		assertEquals("255", ((TextField) form.get(0)).getString());
		assertEquals("FF", ((TextField) form.get(1)).getString());
		assertEquals("377", ((TextField) form.get(2)).getString());
		assertEquals("11111111", ((TextField) form.get(3)).getString());
	}

	/**
	 * The typed 2.25 becomes _2_1/4, then _9/4. Convert still shows 2.25, so only the shown form
	 * changes.
	 */
	@Test
	public void ansToFractionsShowTheAnswerAsAFractionAndKeepIt() throws Exception {
		type("2.25");
		command(screen.ansToFractionCommand);
		assertEquals("_2_1/4", stud.answer);
		command(screen.ansToMixedCommand);
		assertEquals("_9/4", stud.answer);
		command(screen.convertAnsCommand);
		assertEquals("2.25", ((TextField) (shown(Form.class)).get(0)).getString());
	}

	/**
	 * Dial choice 1 turns keyPressed(-10) into a one-character delete, so 12 becomes 1. Cancel
	 * discards the picked base.
	 */
	@Test
	public void settingsOkAppliesRolesAndCommandsAndCancelChangesNothing() throws Exception {
		settings(() -> {
			screen.dialChoice.setSelectedIndex(1, true);
			screen.commandsChoice.setSelectedIndex(9, false);
			screen.commandsChoice.setSelectedIndex(7, true);
		});
		assertFalse(commands().contains(screen.clearCommand));
		assertTrue(commands().contains(screen.ansToMixedCommand));
		type("12");
		screen.keyPressed(-10);
		assertEquals("1", line());
		command(screen.settingsCommand);
		screen.baseChoice.setSelectedIndex(3, true);
		command(screen.cancelCommand);
		assertSame(screen, shown(MainScreen.class));
		assertEquals(0, stud.baseMode);
	}

	@Test
	public void aboutShowsVersionAndProfile() throws Exception {
		command(screen.aboutCommand);
		String text = ((StringItem) (shown(Form.class)).get(0)).getText();
		assertTrue(text, text.contains("v1.5.0") && text.contains("DEFAULT Version"));
	}

	/**
	 * Hex A is saved as the decimal text 10 for X. Exit ends the MIDlet, and restart reads back
	 * the answer, the lines, the base, the angle and the format.
	 */
	@Test
	public void exitSavesAndTheNextStartRestores() throws Exception {
		base(3);
		calc("A");
		command(screen.storeXCommand);
		format(1, "2");
		settings(() -> screen.angleChoice.setSelectedIndex(1, true));
		Stud before = stud;
		command(screen.exitCommand);
		assertNotEquals(before, org.microemu.MIDletBridge.getCurrentMIDlet());
		restart();
		assertEquals("A", stud.answer);
		assertEquals("A", stud.entries[3][0]);
		assertEquals("10", stud.xValue);
		assertEquals(3, stud.baseMode);
		assertEquals(1, stud.angleUnit);
		assertEquals(1, stud.format.mode);
		assertEquals(2, stud.format.digits);
	}
}
