/*
 * Implements a keypad calculator screen on a MIDP Canvas. Number keys insert characters from the
 * current keypad page into the active history line, and evaluating the line parses it and shows
 * the answer below it. Each base keeps nine lines in the shared state object, held twice: as
 * entries, the text on screen, and as formulas, the same text with a '_' marker before every
 * operator character; entryCursor and formulaCursor are kept in step across those markers. Key and
 * command handlers edit these strings and cursors, set dirty flags and call repaint, and paint
 * redraws only the flagged regions. evaluate checks bracket balance, then parseSum and parseTerm
 * walk the formula by recursive descent through the shared parsePos, setting errorFlag and jumping
 * to the end on any error. The settings, number format, constants, conversion and about screens
 * are built on demand and return to previousScreen.
 */
package unnamed;

import calc.Stud;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MainScreen extends Canvas implements CommandListener {
	/**
	 * Glyph cell size in pixels. getWidth() / charWidth is the number of text columns per line; it
	 * drives scrolling and is also handed to state.format.columns.
	 */
	public static int charWidth = 8, charHeight = 10;
	/**
	 * Glyph order of the fontLarge sheet: drawText maps the character at index n to sheet cell n -
	 * 1, eight cells per row. Index 0 is never matched because indexOfKey starts at 1, so a space
	 * falls through to operatorChars.
	 */
	public char[] keyChars = { ' ', '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', '.', '/', '-', '*', '+', '(', ')', 'q', 'v', 's',
			'h', 't', 'x', 'n', 'g', 'd', '!', 'V', 'Q', 'm', 'i', 'o',
			'j', 'p', 'b', 'e', 'R', 'X', 'W', 'Y', 'S', 'H', 'T',
			'I', 'O', 'J', '_' };
	/**
	 * Glyph order of the fontSmall sheet, read the same way as keyChars. A space matches here at
	 * index 7. A character found in neither table gets index operatorChars.length, which is sheet
	 * cell 16, the first cell of the third row.
	 */
	public char[] operatorChars = { ' ', 'A', 'B', 'C', 'D', 'E', 'F', ' ',
			' ', '\\', '|', '&', '%', '#', '$', '>', '<' };
	/**
	 * buttonLayout holds nine keypad pages of 12 characters each. Key slot i (1 to 9 for digits,
	 * 10 for '*', 11 for '0') inserts charAt(12 * keyPage + i - 1), so the twelfth character of
	 * each page is never inserted. functionKeys are the letters that split a number literal in
	 * parseTerm, recallKeys are the value letters among them, and operatorKeys get a '_' marker in
	 * the formula.
	 */
	public String buttonLayout = "123456789.0Ks*/h+-t()qvKingoxmjdpQVKSIWH"
			+ "ObTJ!XYK123456789F0KA*\\B+-C()DEK|&%#$Q><!XWK1*\\%"
			+ "+-1()00K|&q#$Q><!XWK", functionKeys = "vshtxbngmiojpWXYSHTIOJ$(",
			recallKeys = "pWXY", operatorKeys = "+-q!*/\\|&%#><VdQ";
	/**
	 * equalsCommand evaluates the current line and deleteCommand runs backspace; each one is shown
	 * only while its state.show flag is set.
	 */
	public Command equalsCommand = new Command(" = ", Command.OK, 0), 
		deleteCommand = new Command("DEL", Command.CANCEL, 0);
	/**
	 * Menu commands. All but settingsCommand, aboutCommand and exitCommand are added only when
	 * their state.show flag is set, both in the constructor and again when the settings form is
	 * confirmed.
	 */
	public Command settingsCommand = new Command("Settings", Command.ITEM, 1), 
		storeXCommand = new Command("ANS -> X", Command.ITEM, 1),
		storeYCommand = new Command("ANS -> Y", Command.ITEM, 1), 
		constantsCommand = new Command("Constants", Command.ITEM, 1),
		numberFormatCommand = new Command("Number Format", Command.ITEM, 1), 
		clearCommand = new Command("Clear", Command.ITEM, 1),
		aboutCommand = new Command("About", Command.ITEM, 1), 
		convertAnsCommand = new Command("Convert ANS", Command.ITEM, 1),
		pastAnsCommand = new Command("Past ANS", Command.ITEM, 1),
		ansToFractionCommand = new Command("ANS to a b/c", Command.ITEM, 1),
		ansToMixedCommand = new Command("ANS to A/b", Command.ITEM, 1),
		exitCommand = new Command("Exit", Command.ITEM, 1);
	/**
	 * Commands of the pop-up screens. okFormatCommand and okSettingsCommand copy their form's
	 * choices into state. cancelCommand is shared by every pop-up and only returns to
	 * previousScreen.
	 */
	public Command okFormatCommand = new Command("OK", Command.OK, 2),
		okSettingsCommand = new Command("OK", Command.OK, 2),
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	/**
	 * When true, a typed character replaces the one under the cursor and the cursor is drawn as a
	 * box. Most edits and cursor moves turn it off again.
	 */
	public boolean overwriteMode = false;
	/**
	 * leftRepeat and rightRepeat count consecutive presses or repeats of the left or right key,
	 * and most other actions reset them. lineIndex selects one of the nine history lines; 0 is the
	 * line that evaluate works on.
	 */
	public byte leftRepeat, lineIndex, rightRepeat;
	public Display display;
	/**
	 * Screen restored when a list or form closes. It is set just before each such screen is shown.
	 */
	public Displayable previousScreen;
	/**
	 * Glyph sheets and mode icons loaded in the constructor, plus the off-screen buffers in which
	 * paint and drawText compose text lines and key markers.
	 */
	public Image fontLarge, fontSmall, degreeIcon, radianIcon, gradIcon, arcIcon,
			decIcon, binIcon, octIcon, hexIcon, indicatorImage,
			yOnImage, yOffImage, xOnImage, xOffImage, topLineImage,
			bottomLineImage, glyphImage;
	/**
	 * One sprite sheet per keyPage. paint cuts it into 25 by 10 key markers, two per row.
	 */
	public Image[] levelImages;
	/**
	 * Line-number images: numberImages[k] is loaded from file k + 1 and drawn for lineIndex k.
	 */
	public Image[] numberImages;
	/**
	 * Graphics of the off-screen buffers. They are created once in the constructor and reused on
	 * every paint.
	 */
	public Graphics topLineGraphics, bottomLineGraphics, glyphGraphics, 
		indicatorGraphics;
	/**
	 * keyPage is the keypad page, 0..8. visibleCursor is the screen column and scrollOffset
	 * the first shown character, so entryCursor equals scrollOffset + visibleCursor.
	 */
	public int keyPage, formulaCursor, entryCursor, scrollOffset, visibleCursor;
	/**
	 * Shared calculator state: per-base arrays of entry and formula lines, the answer text, stored
	 * X and Y, the number format and every setting shown in the settings form.
	 */
	public Stud state;
    /**
     * Dirty flags read by paint. A handler that changes one region sets that region's flag and
     * sets fullRedraw to false before repaint; paint then clears them all and sets fullRedraw back
     * to true.
     */
    public boolean errorFlag, needsKeyMarkers, needsLineImage, 
		needsEntryLine, needsAnswerLine, needsCursorRedraw, fullRedraw;
    /**
     * parsePos is the read position shared by parseSum and parseTerm. pendingConversion is 0 for a
     * plain answer, 1 for a fraction with a separate whole part, and 2 for a fraction with the
     * whole part folded into the numerator. evaluate reads it and clears it when the answer had no
     * error.
     */
    public int parsePos, pendingConversion;
	/**
	 * lastAnswer is the value of the last successful evaluation, and zero after an error.
	 * tolerancePos and toleranceNeg bound the fraction search. fractionEpsilon serves first as the
	 * 0.0001 cutoff, then as the candidate quotient, then as a work value for Euclid's algorithm.
	 */
	public BigNumber lastAnswer, toleranceNeg, tolerancePos, fractionEpsilon;
	public ChoiceGroup formatChoice, angleChoice, dialChoice, noDialChoice, fireChoice,
			alignChoice, baseChoice, commandsChoice;
	public TextField precisionField, decAnswerField;
	public List constantsList;
	public StringItem aboutItem;
	/**
	 * result holds the value evaluate computed; during a fraction conversion it is cut down to the
	 * absolute fractional part. scratch is the work value of classifyResult.
	 */
	public BigNumber result, scratch;

	//drawing code////////////////////////////////////
	public final void paint(Graphics g) {
		// x and y walk the key grid from its top-left cell, once for the key bodies and again for
		// the key markers.
		int x = 0;
		int y = 0;
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		// The key grid scales with the screen: three columns and four rows of cells starting at
		// regionTop + rowSpacing. At 176 by 208 pixels this gives offset 3, rowSpacing 3,
		// cellHeight (208 - 48 - 12) / 4 = 37 and cellWidth (176 - 12) / 3 = 54.
		int offset = screenWidth / 48;
		int rowSpacing = (screenHeight - 50) / 40;
		int cellHeight = (screenHeight - 48 - 4 * rowSpacing) / 4;
		int cellWidth = (screenWidth - 4 * offset) / 3;
		int regionTop = 47;
		x = offset;
		y = regionTop + rowSpacing;
		// A full redraw repaints every fixed region: the top strip, the answer area, the
		// separators, the key area with its mode icons, and the twelve key bodies.
		if (fullRedraw) {
			//top
			g.setColor(0x000000); //background of top region
			// The top strip, y 0 to 4, stays black so that the scroll arrows drawn in it show only
			// when they are painted white.
			g.fillRect(0,0, screenWidth, 5);
			g.setColor(0xffffff); //background of answer region
			// Answer area. bottomLineImage is copied into it at y 22, and gray separators sit just
			// above and below it.
			g.fillRect(0, 21, screenWidth, 12);
			g.setColor(0x757575); //upper line and region
			g.drawLine(0, 33, screenWidth, 33);
			g.drawRect(0, 19, screenWidth, 1);
			g.setColor(0x14838d); //background of button region
			g.fillRect(0, 34, screenWidth, screenHeight);
			//angle mode image
			if (state.angleUnit == 0) {
				// Mode icons sit in the strip at y 34: the angle unit at the right and the base at
				// the left. Between them are the X and Y marks, lit when the stored text is
				// neither empty nor "0".
				g.drawImage(radianIcon, screenWidth - offset - 28, 34, 0);
			} else if (state.angleUnit == 1)
				g.drawImage(degreeIcon, screenWidth - offset - 28, 34, 0);
			else if (state.angleUnit == 2)
				g.drawImage(gradIcon, screenWidth - offset - 28, 34, 0);
			else if (state.angleUnit == 3)
				g.drawImage(arcIcon, screenWidth - offset - 28, 34, 0);
			//base image
			if (state.baseMode == 0)
				g.drawImage(decIcon, offset * 2 + 11, 34, 0);
			else if (state.baseMode == 1)
				g.drawImage(binIcon, offset * 2 + 11, 34, 0);
			else if (state.baseMode == 2)
				g.drawImage(octIcon, offset * 2 + 11, 34, 0);
			else if (state.baseMode == 3)
				g.drawImage(hexIcon, offset * 2 + 11, 34, 0);
			//x image
			if (state.xValue.length() > 0
					&& !state.xValue.equals("0"))
				g.drawImage(xOnImage, screenWidth - offset * 3 - 50 ,
					34, 0);
			else
				g.drawImage(xOffImage, screenWidth - offset * 3 - 50 ,
					34, 0);
			//y image
			if (state.yValue.length() > 0
					&& !state.yValue.equals("0"))
				g.drawImage(yOnImage, screenWidth - offset * 2 - 39 , 34
					, 0);
			else
				g.drawImage(yOffImage, screenWidth - offset * 2 - 39 , 34
					, 0);
			//buttons body
			for (int i = 0; i < 12; i++) {
				// fillRect covers all of the outline drawn first except its right and bottom edge,
				// leaving a one-pixel border there.
				g.setColor(0x000000); //keys contur
				g.drawRect(x, y, cellWidth, cellHeight);
				g.setColor(0x004154); //key fill color
				g.fillRect(x, y, cellWidth, cellHeight);
				// After the third cell of a row (i = 2, 5, 8), x returns to the left margin and y
				// moves down by one cell and one gap.
				if (i == 2 || i == 5 || i == 8) {
					x = offset;
					y = y + cellHeight + rowSpacing;
				} else {
					x = x + cellWidth + offset;
				}
			}

		}
		// The line-number image is drawn whenever lineIndex may have changed.
		if (needsLineImage || fullRedraw) {
			g.drawImage(numberImages[lineIndex], offset, 34, 0);
		}
		if (needsEntryLine || fullRedraw) {
			// Scroll arrows in the black top strip: each one is drawn white when text lies beyond
			// that edge, and black, so invisible, otherwise.
			if (scrollOffset > 0) {
				//left arrow backcolor
				g.setColor(0xffffff);
			} else {
				g.setColor(0x000000);
			}
			g.drawLine(3, 1, 3, 3);
			g.drawLine(2, 2, 2, 2);
			// Text lies to the right when the characters from scrollOffset on outnumber the
			// columns. For example, 30 characters with offset 5 and 22 columns gives 25 > 22.
			if (state.entries[state.baseMode][lineIndex].length()
					- scrollOffset > screenWidth / charWidth) {
				//right arrow backcolor
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0x000000);
			}
			g.drawLine(screenWidth - 3, 1, screenWidth - 3, 3);
			g.drawLine(screenWidth - 2, 2, screenWidth - 2, 2);
			// Only one screen width of text, starting at scrollOffset, is rendered into
			// topLineImage. The second branch takes the rest of the line when it fits.
			if (scrollOffset + screenWidth / charWidth < 
					state.entries[state.baseMode][lineIndex].length()) {
				drawText(state.entries[state.baseMode][lineIndex]
					.substring(scrollOffset, scrollOffset + screenWidth / charWidth)
							, topLineGraphics, false);
				g.drawImage(topLineImage, 0 , 7, 0);
			} else {
				drawText(state.entries[state.baseMode][lineIndex]
					.substring(scrollOffset, state.entries[state.baseMode]
						[lineIndex].length()) , topLineGraphics, false);
				g.drawImage(topLineImage, 0, 7, 0);
			}
		}
		// Both cursor rows are wiped white before the current cursor is drawn. This erases the
		// cursor from its previous column and from the other cursor style.
		if(needsCursorRedraw || fullRedraw){
			//top and bottom cursor contur destroyer
			g.setColor(0xffffff);
			g.drawRect(0, 5, screenWidth, 1);
			g.drawRect(0, 17, screenWidth, 1);
			//cursor destroyer
			g.setColor(0x000000);
			// overwriteMode draws a box around the cell; otherwise a bar is drawn under it.
			if (!overwriteMode) {
				//draw the cursor-line
				g.drawLine(visibleCursor * charWidth, 18,
					visibleCursor * charWidth + charWidth, 18);
			} else {
				//draw the cursor
				g.drawRect(visibleCursor * charWidth, 5, charWidth, 1);
				g.drawRect(visibleCursor * charWidth, 17, charWidth, 1);
			}
		}
		if (needsAnswerLine || fullRedraw) {
			// The answer is rendered into bottomLineImage, right-aligned when state.rightAlign is
			// set.
			drawText(state.answer, bottomLineGraphics,
				state.rightAlign);
			g.drawImage(bottomLineImage, 0, 22, 0);
		}
		// Key markers: each of the twelve cells shows a 25 by 10 piece of levelImages[keyPage].
		if (needsKeyMarkers || fullRedraw) {
			x = offset;
			y = regionTop + rowSpacing;
			for (int i = 0; i < 12; ++i) {
				// Cell i uses sheet column i % 2 and row i / 2. For i = 5 the sheet is shifted by
				// -25 and -20, so column 1 of row 2 lands in indicatorImage.
				int k = i;
				int j = 0;
				int v = 0;
				if ((v = k / 2) > 0) {
					k -= v * 2;
					j = -v * 10;
				}
				int hSkip = -k * 25;
				// The buffer is refilled with the key fill color before each piece is drawn, so
				// nothing of the previous marker remains where the new piece does not cover.
				indicatorGraphics.setColor(0x004154);
				indicatorGraphics.fillRect(0, 0, 25, 10);
				indicatorGraphics.drawImage(levelImages[keyPage], hSkip,
					j, 0);
				// The marker is centred in its cell; 25 / 2 and 10 / 2 are its half width and half
				// height.
				g.drawImage(indicatorImage, 
					x + cellWidth / 2 - 25 / 2, y + cellHeight / 2
						- 10 / 2, 0);
				x = x + cellWidth + offset;
				// Rows wrap when the next marker's left edge would pass the screen edge. At 176
				// pixels with cellWidth 54 and offset 3, the fourth x is 174, giving 174 + 27 - 12
				// = 189 > 176; the third x is 117, giving only 132.
				if (x + cellWidth / 2 - 25 / 2 > screenWidth) {
					x = offset;
					y = y + cellHeight + rowSpacing;
				}
			}
		}
		// The flags are cleared after drawing. fullRedraw goes back to true, so a paint the system
		// requests on its own redraws the whole screen.
		needsAnswerLine = false;
		needsCursorRedraw = false;
		needsLineImage = false;
		needsEntryLine = false;
		needsKeyMarkers = false;
		fullRedraw = true;
	}
	// constructors and application startups///////////////////////////////////
	public MainScreen(Display display, Stud state) {
		// All fixed images are loaded from the application's resources before any state is read.
		try {
			fontLarge = Image.createImage("/font3.png");
			fontSmall = Image.createImage("/font4.png");
			degreeIcon = Image.createImage("/deg.png");
			radianIcon = Image.createImage("/rad.png");
			gradIcon = Image.createImage("/gra.png");
			arcIcon = Image.createImage("/arc.png");
			hexIcon = Image.createImage("/hex.png");
			binIcon = Image.createImage("/bin.png");
			octIcon = Image.createImage("/oct.png");
			decIcon = Image.createImage("/dec.png");
			// Nine keypad page sheets, level0.png to level8.png, indexed by keyPage.
			levelImages = new Image[9];
			for (int i = 0; i < levelImages.length; i++)
				levelImages[i] = Image.createImage("/level"
					+ Integer.toString(i) + ".png");
			numberImages = new Image[9];
			for (int i = 0; i < numberImages.length; i++)
				numberImages[i] = Image.createImage("/"
					+ Integer.toString(i + 1) + ".png");
			xOffImage = Image.createImage("/x0.png");
			xOnImage = Image.createImage("/x1.png");
			yOffImage = Image.createImage("/y0.png");
			yOnImage = Image.createImage("/y1.png");
		} catch (Exception e) {
			showError(e, "face Constructor");
		}
		lineIndex = 0;
		formulaCursor = 0;
		this.state = state;
		fullRedraw = true;
		pendingConversion = 0;
		entryCursor = 0;
		leftRepeat = rightRepeat = 0;
		scrollOffset = visibleCursor = 0;
		this.display = display;
		// The number format is told how many columns fit, getWidth() / charWidth.
		this.state.format.columns = getWidth() / charWidth;
		// Off-screen buffers: one text line each for the entry and the answer, one glyph cell, and
		// one key marker.
		topLineImage = Image.createImage(getWidth(), charHeight);
		bottomLineImage = Image.createImage(getWidth(), charHeight);
		glyphImage = Image.createImage(charWidth, charHeight);
		indicatorImage = Image.createImage(25, 10);
		topLineGraphics = topLineImage.getGraphics();
		bottomLineGraphics = bottomLineImage.getGraphics();
		glyphGraphics = glyphImage.getGraphics();
		indicatorGraphics = indicatorImage.getGraphics();
		// An answer that is empty or starts with '_' is not read back; lastAnswer then starts at
		// zero.
		if (this.state.answer.length() > 0
				&& this.state.answer.charAt(0) != '_') {
			// Fraction answers written by evaluate begin with '_', which is why such text is not
			// parsed back as a number.
			lastAnswer = new BigNumber(this.state.answer, currentBase());
		} else {
			this.state.answer = "0";
			lastAnswer = new BigNumber(BigNumber.ZERO);
		}
		//calculate current levelImage
		if (this.state.baseMode > 1)
			keyPage = 4;
		else if (this.state.baseMode == 1) {
			// Each base starts on its own keypad page: base mode 0 on page 0, mode 1 on page 7,
			// and modes 2 and 3 on page 4. The same rule is applied again after each key, text
			// insert, settings change and clear.
			keyPage = 7;
		} else {
			keyPage = 0;
		}
		//add the optional commands
		if (this.state.showDelete)
			addCommand(deleteCommand);
		if (this.state.showEquals)
			addCommand(equalsCommand);
		addCommand(this.settingsCommand); //allways visible
		if (this.state.showConvertAns)
			addCommand(convertAnsCommand);
		if (this.state.showPastAns)
			addCommand(pastAnsCommand);
		if (this.state.showStoreX)
			addCommand(storeXCommand);
		if (this.state.showStoreY)
			addCommand(storeYCommand);
		if (this.state.showConstants)
			addCommand(constantsCommand);
		if (this.state.showNumberFormat)
			addCommand(numberFormatCommand);
		if (this.state.showAnsToFraction)
			addCommand(ansToFractionCommand);
		if (this.state.showAnsToMixed)
			addCommand(ansToMixedCommand);
		if (this.state.showClear)
			addCommand(clearCommand);
		addCommand(aboutCommand); //allways visible
		addCommand(exitCommand); //allways visible
		setCommandListener(this);
		showCanvas();
	}
	private void showCanvas() {
		display.setCurrent(this);
	}

	/**
	 * Renders str glyph by glyph into graphics, one charWidth cell per character. Characters in
	 * keyChars come from fontLarge and all others from fontSmall, each cut out through glyphImage.
	 * After the text, the rest of the line is filled white, so a shorter string hides the one
	 * drawn before it.
	 */
	private void drawText(String str, Graphics graphics, boolean align) {
		int charPos = 0;
		int textWidth = str.length() * charWidth;
		int textHeight = 0;
		for (int cp = 0; cp < str.length(); ++cp) {
			int vSkip = 0, offset = 0, pos = 0;
			boolean textChar = true;
			pos = indexOfKey(str.charAt(cp));
			if (pos < 0) {
				pos = indexOfOperator(str.charAt(cp));
				textChar = false;
			}
			// pos - 1 is the sheet cell. charPos holds first the sheet row, then the x shift into
			// the sheet, then the x on the line. For 'q', index 18, cell 17 is row 2, column 1, so
			// the sheet is drawn at -8, -20.
			offset = pos - 1;
			vSkip = 0;
			if ((charPos = offset / 8) > 0) {
				offset -= charPos * 8;
				vSkip = -charPos * charHeight;
			}
			charPos = -charWidth * offset;
			if (textChar) {
				glyphGraphics.drawImage(fontLarge, charPos, vSkip, 0);
			} else {
				glyphGraphics.drawImage(fontSmall, charPos, vSkip, 0);
			}
			// Right alignment shifts every glyph by getWidth() - textWidth. A text wider than the
			// line then starts left of 0, and its first characters fall outside the image.
			if (!align)
				charPos = cp * charWidth;
			else
				charPos = cp * charWidth + getWidth() - textWidth;
			graphics.drawImage(glyphImage, charPos, textHeight, 0);
		}
		graphics.setColor(0xffffff);
		if (!align)
			graphics.fillRect(textWidth, 0, getWidth(), charHeight);
		else
			graphics.fillRect(0, 0, getWidth() - textWidth, charHeight);
	}

	/**
	 * Returns the keyChars index of key, counting from 1, or -1 when it is absent.
	 */
	private int indexOfKey(char key) {
		for (int i = 1; i < keyChars.length; i++) {
			if (key == keyChars[i])
				return i;
		}
		return -1;
	}

	/**
	 * Returns the operatorChars index of key, counting from 1. An absent key gets
	 * operatorChars.length, so drawText always has some cell to draw.
	 */
	private int indexOfOperator(char key) {
		for (int i = 1; i < operatorChars.length; i++) {
			if (key == operatorChars[i])
				return i;
		}
		return operatorChars.length;
	}
	/**
	 * Shows the exception text in an error alert that stays until dismissed, and echoes it to
	 * standard error.
	 */
	private void showError(Exception e, String where) {
		Alert err = new Alert("Exception occured", e.toString() + 
			" : " + e.getMessage() + " : ocurred at " + where,
			null, AlertType.ERROR);
		err.setTimeout(Alert.FOREVER);
		System.err.println("[Students Calculator EXCEPTION]: "
			+ e.toString() + " : " + e.getMessage() 
			+ " : ocurred at " + where);
		display.setCurrent(err);
	}
	// inserts the character of the pressed key at the cursor
	private void insertDigit(int i) {
		// i is the key slot, 1 to 11. The character is written into the entry, and into the
		// formula with a '_' marker in front when it is an operator character. There are three
		// cases: insert before the cursor, overwrite the character under it, or append at the end
		// of the line.
		boolean operator = false;
		leftRepeat = 0;
		rightRepeat = 0;
		// Operators are recognised by the character itself, so the same check holds on every page;
		// for example, page 1, key 5 reads index 16, which is '+'.
		if (operatorKeys.indexOf(buttonLayout.charAt(12 * keyPage + i
				- 1)) >= 0)
			operator = true;
		//inserting new value at cp pre-placed on an existing value
		if (state.entries[state.baseMode][lineIndex].length() > 0
				&& entryCursor < state.entries[state.baseMode]
					[lineIndex].length() && !overwriteMode) {	
			//split label and insert into parts
			String entryTail = state.entries[state.baseMode]
					[lineIndex].substring(entryCursor, state.entries
					[state.baseMode][lineIndex].length());
			// Insert mode: the entry is split at entryCursor and the new character placed between
			// the halves; at the line start it simply precedes the whole line.
			if (entryCursor > 0) {
				state.entries[state.baseMode][lineIndex] = 
						state.entries[state.baseMode][lineIndex]
							.substring(0, entryCursor);	
				state.entries[state.baseMode][lineIndex] = 
					state.entries[state.baseMode][lineIndex]
						.concat(buttonLayout.substring(12*keyPage
						+i-1,12 * keyPage + i).concat(entryTail));
			} else {
				state.entries[state.baseMode][lineIndex] = 
					buttonLayout.substring(12 * keyPage + i - 1, 12 *
						keyPage + i).concat(entryTail);
			}
			//insert label
			String formulaTail = state.formulas[state.baseMode][lineIndex]
				.substring(formulaCursor, state.formulas[state.baseMode]
					[lineIndex].length());
			// The formula is split at formulaCursor. That cursor sits in front of the '_' marker
			// of an operator under the entry cursor, so the new character and its own marker go
			// ahead of that pair.
			if (formulaCursor > 0) {
				state.formulas[state.baseMode][lineIndex] = 
						state.formulas[state.baseMode][lineIndex]
							.substring(0, formulaCursor);
				// formulaCursor steps over the inserted marker here; the shared increment at the
				// end steps over the character itself.
				if (operator){
					state.formulas[state.baseMode][lineIndex] += "_";
					formulaCursor++;
				}
				state.formulas[state.baseMode][lineIndex] = 
					state.formulas[state.baseMode][lineIndex]
					.concat(buttonLayout.substring(12 * keyPage + i - 1
						, 12 * keyPage + i).concat(formulaTail));
			} else if (operator == false) {
				state.formulas[state.baseMode][lineIndex] = 
					buttonLayout.substring(12 * keyPage + i - 1,
						12 * keyPage + i).concat(formulaTail);
			} else if (operator){
				// At the formula start an operator still gets its marker in front of it.
				state.formulas[state.baseMode][lineIndex] = "_"
					.concat(buttonLayout.substring(12 * keyPage + i - 1,
						12 * keyPage + i).concat(formulaTail));
				formulaCursor++;
			}
		} else if (state.entries[state.baseMode][lineIndex].length() > 0
				&& entryCursor < state.entries[state.baseMode]
					[lineIndex].length() && overwriteMode) {
			//split label and insert into parts
			String entryTail = state.entries[state.baseMode]
					[lineIndex].substring(entryCursor + 1, state.entries
					[state.baseMode][lineIndex].length());
			// Overwrite mode: the entry tail starts one past the cursor, so the character under
			// the cursor is dropped.
			if (entryCursor > 0) {
				state.entries[state.baseMode][lineIndex] = 
						state.entries[state.baseMode][lineIndex]
							.substring(0, entryCursor);
				state.entries[state.baseMode][lineIndex] = 
					state.entries[state.baseMode][lineIndex]
						.concat(buttonLayout.substring(12 * keyPage +
							i - 1,12 * keyPage + i).concat(entryTail));
			} else {
				state.entries[state.baseMode][lineIndex] = 
					buttonLayout.substring(12 * keyPage + i - 1, 12 * 
						keyPage + i).concat(entryTail);
			}
			//insert label
			String formulaTail;
			// In the formula the replaced character may be a '_' marker plus its operator, so two
			// characters are skipped in that case and one otherwise.
			if (state.formulas[state.baseMode][lineIndex].charAt
					(formulaCursor) == '_')
				formulaTail = state.formulas[state.baseMode][lineIndex]
					.substring(formulaCursor + 2, state.formulas[state.baseMode]
						[lineIndex].length());
			else
				formulaTail = state.formulas[state.baseMode][lineIndex]
					.substring(formulaCursor + 1, state.formulas[state.baseMode]
						[lineIndex].length());
			if (formulaCursor > 0) {
				state.formulas[state.baseMode][lineIndex] = 
						state.formulas[state.baseMode][lineIndex]
						.substring(0, formulaCursor);
				if (operator){
					state.formulas[state.baseMode][lineIndex] += "_";
					formulaCursor ++;
				}
				state.formulas[state.baseMode][lineIndex] = 
					state.formulas[state.baseMode][lineIndex].concat
						(buttonLayout.substring(12 * keyPage + i-1, 12 * 
						keyPage + i).concat(formulaTail));
			} else if (operator == false) {
				state.formulas[state.baseMode][lineIndex] = 
					buttonLayout.substring(12 * keyPage + i - 1, 12 * 
					keyPage + i).concat(formulaTail);
			} else if (operator){
				state.formulas[state.baseMode][lineIndex] = "_"
					.concat(buttonLayout.substring(12 * keyPage + i - 1,
						12 * keyPage + i).concat(formulaTail));
				formulaCursor++;
			}
		} else if (entryCursor == state.entries[state.baseMode]
				[lineIndex].length()) {
			// Appending always leaves overwrite mode, since there is nothing to replace. Example:
			// entry 12 and formula 12, then '+' gives entry 12+ and formula 12_+, with
			// formulaCursor moving from 2 to 4 and entryCursor from 2 to 3.
			overwriteMode = false;
			if (operator){
				state.formulas[state.baseMode][lineIndex] += "_";
				formulaCursor++;
			}
			state.formulas[state.baseMode][lineIndex] = 
				state.formulas[state.baseMode][lineIndex].
					concat(buttonLayout.substring(12 * keyPage + i - 1,
						12 * keyPage + i));
			state.entries[state.baseMode][lineIndex] = 
				state.entries[state.baseMode][lineIndex]
					.concat(buttonLayout.substring(12 * keyPage	+ i-1,
						12 * keyPage + i));
		}
		// The line shows getWidth() / charWidth characters; past the last column the text scrolls
		// instead.
		// At 176 pixels that is 22 columns, with the cursor in 0..21.
		visibleCursor++;
		if (visibleCursor > getWidth() / charWidth - 1) {
			scrollOffset++;
			visibleCursor--;
		} else {
			needsCursorRedraw = true;
		}
		formulaCursor++;
		entryCursor++;
		// The keypad returns to the base's first page after each key. Markers are redrawn whenever
		// that can change the page: on pages 1 to 3 in decimal, and always in the other bases.
		if (keyPage > 0)
			needsKeyMarkers = true;
		needsEntryLine = true;
		fullRedraw = false;
		if (state.baseMode > 1)
			keyPage = 4;
		else if (state.baseMode == 1) {
			keyPage = 7;
		} else {
			keyPage = 0;
		}
		repaint();
	}

	/**
	 * Inserts a whole string with no operator markers, always in insert mode. The cursor moves by
	 * the string's length, and any overflow goes to scrollOffset. At column 20 of 22, inserting 5
	 * characters gives overflow 4: the cursor goes to 21 and scrollOffset grows by 4.
	 */
	private void insertText(String str) {
		// Repeat counts are dropped and overwrite mode is left, so text in the middle of a line is
		// always inserted rather than written over.
		rightRepeat = leftRepeat = 0;
		overwriteMode = false;
		if (state.entries[state.baseMode][lineIndex].length() > 0
				&& entryCursor < state.entries[state.baseMode]
					[lineIndex].length() && !overwriteMode) {
			//split label and insert into parts
			String entryTail = state.entries[state.baseMode]
					[lineIndex].substring(entryCursor, state.entries
					[state.baseMode][lineIndex].length());
			if (entryCursor > 0) {
				state.entries[state.baseMode][lineIndex] = 
						state.entries[state.baseMode][lineIndex]
							.substring(0, entryCursor);
				state.entries[state.baseMode][lineIndex] = 
					state.entries[state.baseMode][lineIndex]
						.concat(str.concat(entryTail));
			} else {
				state.entries[state.baseMode][lineIndex] = 
					str.concat(entryTail);
			}
			//insert label
			String formulaTail = state.formulas[state.baseMode][lineIndex]
				.substring(formulaCursor, state.formulas[state.baseMode]
					[lineIndex].length());
			if (formulaCursor > 0) {
				state.formulas[state.baseMode][lineIndex] = 
					state.formulas[state.baseMode][lineIndex]
						.substring(0, formulaCursor);
				state.formulas[state.baseMode][lineIndex] = 
					state.formulas[state.baseMode][lineIndex]
						.concat(str.concat(formulaTail));
			} else {
				state.formulas[state.baseMode][lineIndex] = 
					str.concat(formulaTail);
			}
		} else if (entryCursor == state.entries[state.baseMode]
				[lineIndex].length()) {
			// At the end of the line the text is appended unmarked to both strings. Without
			// markers, a '-' inside an exponent such as E-11 stays part of the number literal
			// instead of becoming a subtraction.
			state.formulas[state.baseMode][lineIndex] = 
				state.formulas[state.baseMode][lineIndex].concat(str);
			state.entries[state.baseMode][lineIndex] = 
				state.entries[state.baseMode][lineIndex].concat(str);
		}
		visibleCursor += str.length();
		int overflow = 0;
		if ((overflow = visibleCursor - (getWidth() / charWidth - 1)) > 0) {
			visibleCursor -= overflow;
			scrollOffset += overflow;
		}
		formulaCursor += str.length();
		entryCursor += str.length();
		// A full redraw is used because the line may have scrolled by several columns.
		fullRedraw = true;
		if (state.baseMode > 1)
			keyPage = 4;
		else if (state.baseMode == 1) {
			keyPage = 7;
		} else {
			keyPage = 0;
		}
		repaint();
	}
	// compares the fraction approximation with the fractional part:
	// 2 - too big, 0 - too small, 1 - close enough
	private int classifyResult() {
		// Compares fractionEpsilon, the candidate quotient, with result, the fractional part.
		// tolerancePos and toleranceNeg must already have been set by evaluate.
		scratch.assign(fractionEpsilon);
		scratch.subtract(result);
		if (scratch.greaterThan(tolerancePos)) {
			return 2;
		} else if (scratch.lessThan(toleranceNeg)) {
			return 0;
		}
		return 1;
	}
	//Brain of The Student
	private void evaluate() {
		// The tolerances for the fraction search are rebuilt on every call.
		tolerancePos = new BigNumber("0.000005");
		toleranceNeg = new BigNumber("-0.000005");
		scratch = new BigNumber();
		//moving result to top
		if (this.lineIndex > 0) {
			if (state.entries[state.baseMode][0].length() == 0) {
				state.entries[state.baseMode][0] = 
					state.entries[state.baseMode][this.lineIndex];
				state.formulas[state.baseMode][0] = 
					state.formulas[state.baseMode][this.lineIndex];
			} else {
				String temp = state.formulas[state.baseMode][this.lineIndex];
				for (int i = this.lineIndex; i > 0; --i) {
					state.formulas[state.baseMode][i] = 
						state.formulas[state.baseMode][i - 1];
				}
				state.formulas[state.baseMode][0] = temp;
				temp = state.entries[state.baseMode][this.lineIndex];
				for (int i = this.lineIndex; i > 0; --i) {
					state.entries[state.baseMode][i] = 
						state.entries[state.baseMode][i - 1];
				}
				state.entries[state.baseMode][0] = temp;
			}
			this.lineIndex = 0;
			this.needsLineImage = true;
		}
		rightRepeat = leftRepeat = 0;
		overwriteMode = false;
		System.out.println(state.formulas[state.baseMode][this.lineIndex]);
		errorFlag = false;
		// errorFlag and parsePos are reset here because the parser only ever sets the flag and
		// never clears it.
		parsePos = 0;
		// Bracket check before parsing. openPos is the next '(' and closePos the next ')' from
		// searchStart.
		// nesting counts opened minus closed brackets. A ')' before its '(' makes it negative and
		// stops the scan, and any nonzero end shows the bracket error without parsing.
		int searchStart = 0;
		int openPos = 0;
		int closePos = 0;
		openPos = state.formulas[state.baseMode][0].indexOf('(');
		closePos = state.formulas[state.baseMode][0].indexOf(')');
		int nesting = 0;
		// Trace for ((1): the opens at 0 and 1 raise nesting to 2, the close at 3 lowers it to 1,
		// and with nothing left the loop ends, so the bracket error is shown. For (1) nesting ends
		// at 0. For 1)( the close comes first, nesting falls to -1 and the scan stops.
		while (true) {
			if (openPos != -1 && openPos < closePos) {
				++nesting; //shift left bracket right
				searchStart = openPos + 1;
			} else if (closePos != -1 && closePos < openPos
					|| closePos != -1 && openPos == -1) {
				--nesting; //shift right to left
				openPos = closePos + 1;
				searchStart = openPos;
			} else {
				if (openPos != -1 && closePos == -1) {
					++nesting;
				}
				break;
			}
			if (nesting < 0) {
				break;
			}
			openPos = state.formulas[state.baseMode][0].indexOf('(', searchStart);
			closePos = state.formulas[state.baseMode][0].indexOf(')', searchStart);
			if (openPos != -1 || closePos != -1) {
				continue;
			} else {
				break;
			}
		}
		result = new BigNumber();
		if (nesting == 0) {
			// An empty formula gives the answer 0 and leaves lastAnswer as it was.
			if (state.formulas[state.baseMode][this.lineIndex].length() > 0) { 
				result.assign(parseSum(state.formulas[state.baseMode]
					[this.lineIndex], false));
				if (!errorFlag) {
					// Outside decimal, the answer is written in the base's radix by formatValue;
					// decimal uses state.format.
					if (state.baseMode > 0)
						state.answer = formatValue(result, 
							currentBase());
					else
						state.answer = result.toString(state.format);
					lastAnswer.assign(result);
				} else {
					state.answer = "ERR";
					lastAnswer.assign(BigNumber.ZERO);
				}
				// Text answers for not-a-number and infinity are also reported as ERR, with
				// lastAnswer cleared and errorFlag set, so no fraction is attempted afterwards.
				if (state.answer.equals("nan") || state.answer.equals("inf") ||
					 state.answer.equals("-inf")) {
					state.answer = "ERR";
					lastAnswer.assign(BigNumber.ZERO);
					errorFlag = true;
				}
			} else {
				state.answer = "0";
			}
		} else {
			state.answer = "ERR.(...";
			errorFlag = true;
		}
		// Fraction display for the two ANS-to-fraction commands. wholePart takes the integer part and
		// result keeps the fractional part. If the fraction is less than 0.0001 from 0 or from 1,
		// the plain answer stays.
		if (pendingConversion > 0 && !errorFlag) {
			// lastAnswer was already set above, so the conversion changes only the displayed text.
			// The sign is removed here and written back as '-' in front of the fraction.
			boolean negative = false;
			if (result.lessThan(0)) {
				result.abs();
				negative = true;
			}
			BigNumber wholePart = new BigNumber(result);
			fractionEpsilon = new BigNumber("0.0001");
			BigNumber rightResult = new BigNumber(1);
			BigNumber remainder = new BigNumber();
			BigNumber denominator = new BigNumber(10);
			// Example 1.25: wholePart becomes 1, result 0.25 and rightResult 0.75. Both are at
			// least 0.0001, so the search runs.
			wholePart.floor();
			result.subtract(wholePart);
			rightResult.subtract(result);
			if (result.greaterEqual(fractionEpsilon)
					&& rightResult.greaterEqual(fractionEpsilon)) {
				// Denominator search. The denominator starts at 10 and the numerator at the fraction
				// times 10, floored. Each pass adds 1 to both and takes 1 back from the numerator
				// when the quotient overshoots, until the quotient is within 0.000005.
				// Denominators tried therefore start at 11. The exit test uses the quotient
				// computed in that pass. For 0.25: 3/11 is too big, so the numerator goes back to
				// 2; the next pass tries 3/12, which fits.
				BigNumber numerator = new BigNumber(result);
				numerator.multiply(10);
				numerator.floor();
				do {
					denominator.add(1);
					numerator.add(1);
					fractionEpsilon.assign(numerator);
					fractionEpsilon.divide(denominator);
					if (classifyResult() == 2)
						numerator.subtract(1);
				} while (classifyResult() != 1);
				// The quotient and the fractional part are each re-read from their own text and
				// then compared. The answer gets the prefix "_E_" when they differ and "_" when
				// they are equal.
				fractionEpsilon.assign(fractionEpsilon.toString());
				result
						.assign(result.toString());
				if (!fractionEpsilon.equalTo(result))
					state.answer = "_E_";
				else
					state.answer = "_";
				// Euclid's algorithm on denominator and numerator leaves their greatest common
				// divisor in rightResult. For 3/12, 12 mod 3 is 0 at once, the divisor is 3, and
				// the fraction becomes 1/4.
				fractionEpsilon.assign(denominator);
				rightResult.assign(numerator);
				fractionEpsilon.mod(rightResult);
				remainder.assign(fractionEpsilon);
				while (!remainder.equalTo(0)) {
					fractionEpsilon.assign(rightResult);
					rightResult.assign(remainder);
					fractionEpsilon.mod(rightResult);
					remainder.assign(fractionEpsilon);
				}
				denominator.divide(rightResult);
				numerator.divide(rightResult);
				// Mode 2 folds the whole part into the numerator: for 1.25 with matching texts,
				// the answer reads _5/4 instead of _1_1/4.
				if (pendingConversion == 2) {
					wholePart.multiply(denominator);
					numerator.add(wholePart);
					wholePart.assign(0);
				}
				// The parts are joined as whole_numerator/denominator, and the whole part is left
				// out when it is zero.
				if (negative == false) {
					if (!wholePart.equalTo(0)) {
						state.answer = state.answer
								.concat(wholePart.toString()).concat("_")
								.concat(numerator.toString()).concat("/")
								.concat(denominator.toString());
					} else {
						state.answer = state.answer
								.concat(numerator.toString()).concat("/")
								.concat(denominator.toString());
					}
				} else {
					if (!wholePart.equalTo(0)) {
						state.answer = state.answer.concat("-")
								.concat(wholePart.toString()).concat("_")
								.concat(numerator.toString()).concat("/")
								.concat(denominator.toString());
					} else {
						state.answer = state.answer.concat("-")
								.concat(numerator.toString()).concat("/")
								.concat(denominator.toString());
					}
				}
			}
			pendingConversion = 0;
		}
		fullRedraw = true;
		repaint();
	}
	//Backspacer
	private void backspace() {
		// Leaving overwrite mode means the box cursor must be redrawn as an underline.
		if (overwriteMode)
			needsCursorRedraw = true;
		rightRepeat = leftRepeat = 0;
		overwriteMode = false;
		if (state.entries[state.baseMode][lineIndex].length() > 0
				&& entryCursor == state.entries[state.baseMode]
					[lineIndex].length()) {
			// At the end of the line the cursor moves left. When the line is scrolled, the view
			// moves instead, so the cursor keeps its column.
			formulaCursor--;
			entryCursor--;
			if (scrollOffset > 0) {
				scrollOffset--;	
			} else if (visibleCursor > 0) {
				visibleCursor--;
			}
			state.entries[state.baseMode][lineIndex] = 
				state.entries[state.baseMode][lineIndex]
				.substring(0, state.entries[state.baseMode][lineIndex]
					.length() - 1);
			state.formulas[state.baseMode][lineIndex] = 
				state.formulas[state.baseMode][lineIndex]
					.substring(0, state.formulas[state.baseMode][lineIndex]
						.length() - 1);
			// A '_' left at the end of the formula was the marker of the removed operator, so it
			// goes too. Formula 12_+ becomes 12_ and then 12, with formulaCursor going 4, 3, 2.
			if (state.formulas[state.baseMode][lineIndex].length() > 0 && 
					state.formulas[state.baseMode][lineIndex]
					.charAt(formulaCursor - 1) == '_') {
				state.formulas[state.baseMode][lineIndex] = 
					state.formulas[state.baseMode][lineIndex]
						.substring(0, formulaCursor - 1);
				formulaCursor--;
			}
			needsCursorRedraw = true;
		} else if (state.entries[state.baseMode][lineIndex].length() > 0
				&& entryCursor < state.entries[state.baseMode]
					[lineIndex].length()) {
			//split label and insert into parts
			String entryTail = state.entries[state.baseMode]
					[lineIndex].substring(entryCursor + 1,state.entries
					[state.baseMode][lineIndex].length());
			// Inside the line, the character under the cursor is dropped and the cursor does not
			// move.
			if (entryCursor > 0) {
				state.entries[state.baseMode][lineIndex] = 
						state.entries[state.baseMode][lineIndex]
							.substring(0, entryCursor);
				state.entries[state.baseMode][lineIndex] = 
					state.entries[state.baseMode][lineIndex]
						.concat(entryTail);
			} else {
				state.entries[state.baseMode][lineIndex] = entryTail;
			}
			//insert label
			String formulaTail;
			// In the formula, a marked operator is removed together with its '_' as one unit.
			if (state.formulas[state.baseMode][lineIndex].charAt
					(formulaCursor) == '_')
				formulaTail = state.formulas[state.baseMode][lineIndex]
					.substring(formulaCursor + 2, state.formulas[state.baseMode]
						[lineIndex].length());
			else
				formulaTail = state.formulas[state.baseMode][lineIndex]
					.substring(formulaCursor + 1, state.formulas[state.baseMode]
						[lineIndex].length());
			if (formulaCursor > 0) {
				state.formulas[state.baseMode][lineIndex] = 
					state.formulas[state.baseMode][lineIndex]
						.substring(0, formulaCursor);
				state.formulas[state.baseMode][lineIndex] = 
					state.formulas[state.baseMode][lineIndex]
						.concat(formulaTail);
			} else {
				state.formulas[state.baseMode][lineIndex] = formulaTail;
			}
		}
		needsEntryLine = true;
		fullRedraw = false;
		repaint();
	}
	//toggles the cursor mode
	private void toggleOverwrite() {
		// Toggling resets the repeat counts like other actions and redraws only the cursor.
		rightRepeat = 0;
		leftRepeat = 0;
		if (overwriteMode) {
			overwriteMode = false;
		} else {
			overwriteMode = true;
		}
		fullRedraw = false;
		needsCursorRedraw = true;
		repaint();
	}
	//key retranslators 
	public final void keyRepeated(int keyCode) {
		// Held keys repeat through the same handler, so a held digit keeps inserting and a held
		// arrow speeds up.
		handleKey(keyCode);
	}

	public final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}
	//key handler///////////////////////////////////////
	private void handleKey(int keyCode) {
		//back
		if (keyCode == -8) {
			// Key code -8 deletes. Every test in handleKey is a separate if, so a code that
			// matches several tests runs each of them.
			backspace();
		}
		//dial button
		if (keyCode == -10 || keyCode == 10 || keyCode == -11) {
			// state.dialRole holds the dial-button choice: 0 is '=', 1 is DEL, 2 toggles overwriteMode.
			// Any other value is reset to 0.
			if (state.dialRole == 0)
				evaluate();
			else if (state.dialRole == 1)
				backspace();
			else if (state.dialRole == 2)
				toggleOverwrite();
			else
				state.dialRole = 0;
		}
		//no-dial button
		if (keyCode == -12) {
			// state.noDialRole holds the no-dial choice. 0 is None, and the else branch keeps it at
			// 0.
			if (state.noDialRole == 1)
				evaluate();
			else if (state.noDialRole == 2)
				backspace();
			else if (state.noDialRole == 3)
				toggleOverwrite();
			else
				state.noDialRole = 0;
		}
		//fire
		if (Canvas.FIRE == this.getGameAction(keyCode) && keyCode != '5') {
			// state.fireRole: 0 toggles overwriteMode, 1 is '=', 2 is DEL.
			if (state.fireRole == 0)
				toggleOverwrite();
			else if (state.fireRole == 1)
				evaluate();
			else if (state.fireRole == 2)
				backspace();
			else
				state.fireRole = 0;
		}
		//key left
		if (Canvas.LEFT == this.getGameAction(keyCode) && keyCode != '4') {
			// getGameAction can report number keys as directions or fire, so the keys '2', '4',
			// '5', '6' and '8' are excluded from those tests and remain digits.
			if (overwriteMode == true) {
				needsCursorRedraw = true;
			}
			rightRepeat = 0;
			overwriteMode = false;
			// The step count grows while the key is held: the loop runs 1 + leftRepeat / 8 times,
			// so presses 1 to 8 move one place, presses 9 to 16 move two, and so on.
			for (int i = 0; i <= leftRepeat; i += 8) {
				if (visibleCursor > 0) {
					visibleCursor--;
					entryCursor--;
					formulaCursor--;
					// Moving left past an operator also steps formulaCursor over its '_' marker.
					// With entry 12+3 and formula 12_+3, two steps from the end leave entryCursor
					// 2 and formulaCursor 2, in front of the marker.
					if (formulaCursor > 0
							&& state.formulas[state.baseMode]
								[lineIndex].charAt(formulaCursor - 1) == '_') {
						formulaCursor--;
					}
					needsCursorRedraw = true;
				}
				else if (scrollOffset > 0) {
					// At column 0 the view scrolls left instead, for as long as text is hidden
					// there.
					scrollOffset--;
					entryCursor--;
					formulaCursor--;
					if (formulaCursor > 0
							&& state.formulas[state.baseMode]
								[lineIndex].charAt(formulaCursor - 1) == '_')
						formulaCursor--;
					needsEntryLine = true;
				}
			}
			leftRepeat++;
			fullRedraw = false;
			repaint();
		}
		//key right
		if (Canvas.RIGHT == this.getGameAction(keyCode) && keyCode != '6') {
			if (overwriteMode == true) {
				needsCursorRedraw = true;
			}
			leftRepeat = 0;
			overwriteMode = false;
			// Same acceleration as the left key.
			for (int i = 0; i <= rightRepeat; i += 8) {
				// The cursor may move up to the end of the line, one place past its last
				// character.
				if (visibleCursor < state.entries[state.baseMode]
						[lineIndex].length() - scrollOffset) {
					if (visibleCursor < getWidth() / charWidth - 1) {
						visibleCursor++;
						entryCursor++;
						// A '_' under formulaCursor is skipped together with the operator after
						// it.
						if (formulaCursor < state.formulas[state.baseMode]
								[lineIndex].length()
								&& state.formulas[state.baseMode][
									lineIndex].charAt(formulaCursor) == '_')
							formulaCursor++;
						formulaCursor++;
						needsCursorRedraw = true;
					} else if (scrollOffset < state.entries[state.baseMode]
							[lineIndex].length() - getWidth() / charWidth + 1) {
						// At the last column the view scrolls instead, until the end of the line
						// sits in that column.
						scrollOffset++;
						if (formulaCursor < state.formulas[state.baseMode]
								[lineIndex].length()
								&& state.formulas[state.baseMode][
									lineIndex].charAt(formulaCursor) == '_')
							formulaCursor++;
						formulaCursor++;
						entryCursor++;
						needsEntryLine = true;
					}
				}
			}			
			rightRepeat++;
			fullRedraw = false;
			repaint();
		}
		//key down
		if (Canvas.DOWN == this.getGameAction(keyCode) && keyCode != '8') {
			leftRepeat = rightRepeat = 0;
			if (!(lineIndex == 0 && state.entries[state.baseMode]
					[lineIndex].length() == 0)) {
				overwriteMode = false;
				if (lineIndex == 0) {
					for (int i = 8; i > 0; --i) {
						state.formulas[state.baseMode][i] = 
							state.formulas[state.baseMode][i - 1];
						state.entries[state.baseMode][i] = 
							state.entries[state.baseMode][i - 1];
					}
					state.formulas[state.baseMode][0] = "";
					state.entries[state.baseMode][0] = "";
					visibleCursor =  0;
					formulaCursor = 0;
					entryCursor = 0;
					scrollOffset = 0;  
				} else {
					--lineIndex;
					visibleCursor =  0;
					formulaCursor = 0;
					entryCursor = 0;
					scrollOffset = 0;  
				}
				needsEntryLine = true;
				fullRedraw = false;
				needsCursorRedraw = true;
				needsLineImage = true;
				repaint();
			}
		}
		//key up 
		if (Canvas.UP == this.getGameAction(keyCode) && keyCode != '2') {
			leftRepeat = rightRepeat = 0;
			if (lineIndex != 8) {
				visibleCursor =  0;
				formulaCursor = 0;
				entryCursor = 0;
				scrollOffset = 0;
				++lineIndex;
				needsEntryLine = true;
				fullRedraw = false;
				needsCursorRedraw = true;
				needsLineImage = true;
				overwriteMode = false;
				repaint();
			}
		}
		//digits
		if (keyCode == '1' && (keyPage != 5 || state.baseMode != 2))
			insertDigit(1);
		// Digit keys pass their slot to insertDigit. In base mode 2, the keys that would give 8, 9
		// or a letter A to F on pages 4 and 5 are ignored, as key 1 above and keys 4, 7, 8, 9, *
		// and 0 below are.
		if (keyCode == '2')	
			insertDigit(2);
		if (keyCode == '3')	
			insertDigit(3);
		if (keyCode == '4' && (keyPage != 5 || state.baseMode != 2))
			insertDigit(4);
		if (keyCode == '5')	
			insertDigit(5);
		if (keyCode == '6')
			insertDigit(6);
		// On page 7, keys 7 and * insert their character twice: the first insertDigit resets
		// keyPage to 7, so the second reads the same slot.
		if (keyCode == '7') {
			boolean insertTwice = false;
			if (keyPage == 7) {
				insertTwice = true;
			}
			if (keyPage != 5 || state.baseMode != 2)
				insertDigit(7);
			if (insertTwice == true) {
				insertDigit(7);
			}
		}
		if (keyCode == '8' && (keyPage != 4 || state.baseMode != 2))
			insertDigit(8);
		if (keyCode == '9' && (keyPage != 4 || state.baseMode != 2))
			insertDigit(9);
		if (keyCode == '*') {
			// On page 7, key 7 reads index 90, '1', so the line gets 11; '*' reads index 93, '0',
			// and gives 00.
			boolean insertTwice = false;
			if (keyPage == 7) {
				insertTwice = true;
			}
			if ((keyPage != 4 && keyPage != 5) || state.baseMode != 2)
				insertDigit(10);
			if (insertTwice == true) {
				insertDigit(10);
			}
		}
		if (keyCode == '0' && (keyPage != 5 || state.baseMode != 2))
			insertDigit(11);
		//scrollable keyboards
		if (keyCode == '#') {
			// '#' steps through the current base's pages: in decimal 0, 1, 2, 3 and back to 0; in
			// binary 7 and 8; in octal and hex 4, 5, 6. A page outside the base's range jumps to
			// the base's first page.
			leftRepeat = rightRepeat = 0;
			if (state.baseMode > 1) {
				if (keyPage < 4) {
					keyPage = 4;
				} else if (keyPage < 6) {
					keyPage++;
				} else {
					keyPage = 4;
				}
			} else if (state.baseMode == 1) {
				if (keyPage < 7) {
					keyPage = 7;
				} else if (keyPage < 8) {
					keyPage++;
				} else {
					keyPage = 7;
				}
			} else {
				if (keyPage < 3) {
					keyPage++;
				} else {
					keyPage = 0;
				}
			}
			fullRedraw = false;
			needsKeyMarkers = true;
			repaint();
		}
	}
	// command action
	public final void commandAction(Command cmd, Displayable targetScreen) {		
		// Commands from the canvas and from every pop-up screen arrive here and are told apart by
		// identity; list selections arrive as List.SELECT_COMMAND.
		if (cmd == equalsCommand) {
			evaluate(); // pressing "="
		} else if (cmd == ansToFractionCommand) {
			pendingConversion = 1;
			evaluate(); // pressing "a b/c"
		} else if (cmd == ansToMixedCommand) {
			pendingConversion = 2;
			evaluate(); // pressing "A/b"
		} else if (cmd == deleteCommand) {
			backspace(); // pressing "DEL"
		} else if (cmd == storeXCommand) {
			// X and Y are stored as decimal text, "0" for a zero answer; paint lights their mark
			// when the text is not "0".
			if (!lastAnswer.isZero())
				state.xValue = lastAnswer.toString(10);
			else
				state.xValue = "0";
			fullRedraw = true;
			repaint();
		} else if (cmd == pastAnsCommand) {
			// The last answer is pasted in the current base, without markers, through insertText.
			insertText(formatValue(lastAnswer, currentBase()));
		} else if (cmd == List.SELECT_COMMAND
				&& targetScreen == constantsList) {
			// The selected index picks the value text in the order the list is built below; some
			// inserted texts carry more digits than their labels show.
			switch (constantsList.getSelectedIndex()) {
			case 0:
				insertText("9.80665");
				break;
			case 1:
				insertText("6.6725985E-11"); 
				break;
			case 2:
				insertText("0.0224141");
				break;
			case 3:
				insertText("6.022136736E23");
				break;
			case 4:
				insertText("1.602177335E-19");
				break;
			case 5:
				insertText("9.109389754E-31");
				break;
			case 6:
				insertText("1.67262311E-27");
				break;
			case 7:
				insertText("1.6749543E-27");
				break;
			case 8:
				insertText("6.62607554E-34");
				break;
			case 9:
				insertText("1.38065812E-23");
				break;
			case 10:
				insertText("299792458");
				break;
			case 11:
				insertText("8.31441");
				break;
			case 12:
				insertText("5.67032E-8");
				break;
			case 13:
				insertText("8.85418782E-12");
				break;
			case 14:
				insertText("1.256637061E-6");
				break;
			case 15:
				insertText("9.648456E4");
				break;
			}
			// The list is closed whatever was chosen; an index outside 0 to 15 inserts nothing.
			display.setCurrent(previousScreen);
		}
		else if (cmd == constantsCommand) {
			// The list is built anew each time, and its selection comes back through the
			// List.SELECT_COMMAND branch above.
			previousScreen = display.getCurrent();
			constantsList = new List("Constants:", List.IMPLICIT);
			constantsList.append("g=9.80665", null);
			constantsList.append("G=6.6725985E-11", null);
			constantsList.append("Vm=0.0224141", null);
			constantsList.append("Na=6.0221367E23", null);
			constantsList.append("e=1.6021773E-19", null);
			constantsList.append("me=9.1093898E-31", null);
			constantsList.append("mp=1.672623E-27", null);
			constantsList.append("mn=1.674954E-27", null);
			constantsList.append("h=6.6260755E-34", null);
			constantsList.append("k=1.3806581E-23", null);
			constantsList.append("\ufffd=299792458", null);
			constantsList.append("R=8.31441", null);
			constantsList.append("Sigma=5.6703E-8", null);
			constantsList.append("epsilon=8.85E-12", null);
			constantsList.append("mu=1.2566371E-6", null);
			constantsList.append("F=9.648456E4", null);
			constantsList.addCommand(cancelCommand);
			constantsList.setCommandListener(this);
			display.setCurrent(constantsList);
		} else if (cmd == storeYCommand) {
			if (!lastAnswer.isZero())
				state.yValue = lastAnswer.toString(10);
			else
				state.yValue = "0";
			fullRedraw = true;
			repaint();
		} else if (cmd == okFormatCommand) {
			// mode is the index in the format choice, 0 being None.
			state.format.mode = formatChoice.getSelectedIndex();
			// Precision is capped at 16; the field takes at most two digits, and an empty field
			// keeps the precision.
			try {
				state.format.digits = Integer.parseInt(precisionField
						.getString());
			} catch (NumberFormatException e) {
			}
			if (state.format.digits > 16)
				state.format.digits = 16;			
			display.setCurrent(previousScreen);
			// The answer is recomputed at once in the new format.
			evaluate();
		} else if (cmd == okSettingsCommand) {
			// Angle unit indexes match toRadians: 0 radians, 1 degrees, 2 grads, 3 arc length.
			state.angleUnit = angleChoice.getSelectedIndex();
			// Each base keeps its own lines in entries and formulas, so changing the base resets the
			// line and the cursor.
			if (state.baseMode != baseChoice.getSelectedIndex()) {
				leftRepeat = rightRepeat = lineIndex = 0;
				visibleCursor = formulaCursor = entryCursor = scrollOffset = 0;
				overwriteMode = false;
			}
			state.baseMode = baseChoice.getSelectedIndex();
			state.dialRole = dialChoice.getSelectedIndex();
			state.noDialRole = noDialChoice.getSelectedIndex();
			state.fireRole = fireChoice.getSelectedIndex();
			state.rightAlign = alignChoice.isSelected(0);
			// commandsChoice indexes follow the order in which the settings form appended them.
			state.showEquals = commandsChoice.isSelected(0);
			state.showDelete = commandsChoice.isSelected(1);
			state.showStoreX = commandsChoice.isSelected(2);
			state.showStoreY = commandsChoice.isSelected(3);
			state.showConstants = commandsChoice.isSelected(4);
			state.showNumberFormat = commandsChoice.isSelected(5);
			state.showConvertAns = commandsChoice.isSelected(6);
			state.showAnsToMixed = commandsChoice.isSelected(7);
			state.showAnsToFraction = commandsChoice.isSelected(8);
			state.showClear = commandsChoice.isSelected(9);
			state.showPastAns = commandsChoice.isSelected(10);
			//rebuild commands
			if (state.showDelete)
				addCommand(deleteCommand);
			else
				removeCommand(deleteCommand);
			// Each optional command is added or removed to match its flag; adding a command that
			// is already present has no effect in MIDP.
			if (state.showEquals)
				addCommand(equalsCommand);
			else
				removeCommand(equalsCommand);
			//adding a convert ANS form comand
			if (state.showConvertAns)
				addCommand(convertAnsCommand);
			else
				removeCommand(convertAnsCommand);
			if (state.showPastAns)
				addCommand(pastAnsCommand);
			else
				removeCommand(pastAnsCommand);
			if (state.showStoreX)
				addCommand(storeXCommand);
			else
				removeCommand(storeXCommand);
			if (state.showStoreY)
				addCommand(storeYCommand);
			else
				removeCommand(storeYCommand);
			if (state.showConstants)
				addCommand(constantsCommand);
			else
				removeCommand(constantsCommand);
			if (state.showNumberFormat)
				addCommand(numberFormatCommand);
			else
				removeCommand(numberFormatCommand);
			if (state.showAnsToFraction)
				addCommand(ansToFractionCommand);
			else
				removeCommand(ansToFractionCommand);
			if (state.showAnsToMixed)
				addCommand(ansToMixedCommand);
			else
				removeCommand(ansToMixedCommand);
			if (state.showClear)
				addCommand(clearCommand);
			else
				removeCommand(clearCommand);
			// The keypad returns to the new base's first page.
			if (state.baseMode > 1)
				keyPage = 4;
			else if (state.baseMode == 1) {
				keyPage = 7;
			} else {
				keyPage = 0;
			}
			display.setCurrent(previousScreen);
		} else if (cmd == cancelCommand) {
			display.setCurrent(previousScreen);
		} else if (cmd == aboutCommand) {
			previousScreen = display.getCurrent();
			Form aboutForm = new Form("About:");
			// The about text is built from state.version and state.profile.
			aboutItem = new StringItem(null,
					"Students Calculator v" + state.version + "\nby Jan Sample\n"
					+ state.profile + " Version\n\nIt uses class Real.java by Lee Example for floating point calculation\n\n"
					+ "Official site:\nhttp://calc.example\n\n"
					+ "Wap site:\nhttp://calc.example/wap/" 
					+ "\n\nPowered by portal.example\nhttp://portal.example");
			aboutForm.append(aboutItem);
			aboutForm.addCommand(cancelCommand);
			aboutForm.setCommandListener(this);
			display.setCurrent(aboutForm);
		} else if (cmd == convertAnsCommand) {
			previousScreen = display.getCurrent();
			Form convertResultForm = new Form("Answer:");
			// All four fields show lastAnswer: decimal through toString(10), the others through
			// formatValue, which rounds to an integer first.
			decAnswerField = new TextField("DEC:", 
				lastAnswer.toString(10), 255, TextField.ANY);
			TextField hexAnswerField = new TextField("HEX:", 
				formatValue(lastAnswer, 16), 255, TextField.ANY);
			TextField octAnswerField = new TextField("OCT:", 
				formatValue(lastAnswer, 8), 255, TextField.ANY);
			TextField binAnswerField = new TextField("BIN:",
				formatValue(lastAnswer, 2), 255, TextField.ANY);
			convertResultForm.append(decAnswerField);
			convertResultForm.append(hexAnswerField);
			convertResultForm.append(octAnswerField);
			convertResultForm.append(binAnswerField);
			convertResultForm.addCommand(cancelCommand);
			convertResultForm.setCommandListener(this);
			display.setCurrent(convertResultForm);
		} else if (cmd == settingsCommand) {
			previousScreen = display.getCurrent();
			Form settingsForm = new Form("Settings:");
			// Each choice group starts on the value currently in state, and okSettingsCommand
			// reads them back by index.
			angleChoice = new ChoiceGroup("Angle:", ChoiceGroup.EXCLUSIVE);
			angleChoice.append("Radians", null);
			angleChoice.append("Degrees", null);
			angleChoice.append("Grads", null);
			angleChoice.append("Arc Length", null);
			angleChoice.setSelectedIndex(state.angleUnit, true);
			baseChoice = new ChoiceGroup("Base:", ChoiceGroup.EXCLUSIVE);
			baseChoice.append("10 DEC", null);
			baseChoice.append("2  BIN", null);
			baseChoice.append("8  OCT", null);
			baseChoice.append("16 HEX", null);
			baseChoice.setSelectedIndex(state.baseMode, true);
			dialChoice = new ChoiceGroup("Dial button:", 
				ChoiceGroup.EXCLUSIVE);
			dialChoice.append("=", null);
			dialChoice.append("DEL", null);
			dialChoice.append("Insert", null);
			dialChoice.setSelectedIndex(state.dialRole, true);
			noDialChoice = new ChoiceGroup("NoDial button:", 
				ChoiceGroup.EXCLUSIVE);
			noDialChoice.append("None", null);
			noDialChoice.append("=", null);
			noDialChoice.append("DEL", null);
			noDialChoice.append("Insert", null);
			noDialChoice.setSelectedIndex(state.noDialRole, true);
			fireChoice = new ChoiceGroup("Fire button:", 
				ChoiceGroup.EXCLUSIVE);
			fireChoice.append("Insert", null);
			fireChoice.append("=", null);
			fireChoice.append("DEL", null);
			fireChoice.setSelectedIndex(state.fireRole, true);
			alignChoice = new ChoiceGroup("Right align", 
				ChoiceGroup.MULTIPLE);
			alignChoice.append("Right align answer", null);
			alignChoice.setSelectedIndex(0, state.rightAlign);
			commandsChoice = new ChoiceGroup("Commands:", 
				ChoiceGroup.MULTIPLE);
			commandsChoice.append("=", null);
			commandsChoice.append("DEL", null);
			commandsChoice.append("ANS -> X", null);
			commandsChoice.append("ANS -> Y", null);
			commandsChoice.append("Constants", null);
			commandsChoice.append("Number Format", null);
			commandsChoice.append("Convert ANS", null);
			commandsChoice.append("ANS to A/b", null);
			commandsChoice.append("ANS to a b/c", null);
			commandsChoice.append("Clear", null);
			commandsChoice.append("Past ANS", null);
			commandsChoice.setSelectedIndex(0, state.showEquals);
			commandsChoice.setSelectedIndex(1, state.showDelete);
			commandsChoice.setSelectedIndex(2, state.showStoreX);
			commandsChoice.setSelectedIndex(3, state.showStoreY);
			commandsChoice.setSelectedIndex(4, state.showConstants);
			commandsChoice.setSelectedIndex(5, state.showNumberFormat);
			commandsChoice.setSelectedIndex(6, state.showConvertAns);
			commandsChoice.setSelectedIndex(7, state.showAnsToMixed);
			commandsChoice.setSelectedIndex(8, state.showAnsToFraction);
			commandsChoice.setSelectedIndex(9, state.showClear);
			commandsChoice.setSelectedIndex(10, state.showPastAns);
			settingsForm.append(angleChoice);
			settingsForm.append(baseChoice);
			settingsForm.append(dialChoice);
			settingsForm.append(noDialChoice);
			settingsForm.append(fireChoice);
			settingsForm.append(alignChoice);
			settingsForm.append(commandsChoice);
			settingsForm.addCommand(okSettingsCommand);
			settingsForm.addCommand(cancelCommand);
			settingsForm.setCommandListener(this);
			display.setCurrent(settingsForm);
		} else if (cmd == numberFormatCommand) {
			previousScreen = display.getCurrent();
			// Stored values are clamped before the form is built. setSelectedIndex rejects an
			// index outside the four choices, and the precision text must fit the field's two
			// characters.
			if (state.format.mode > 3) {
				state.format.mode = 0;
			}
			if (state.format.digits > 16) {
				state.format.digits = 16;
			}
			Form formatForm = new Form("Number Format:");
			StringItem formatHelpLabel = new StringItem(null, 
				"For decimal mode only.");
			formatChoice = new ChoiceGroup("Number Format:", 
				ChoiceGroup.EXCLUSIVE);
			formatChoice.append("None", null);
			formatChoice.append("FIX", null);
			formatChoice.append("SCI", null);
			formatChoice.append("ENG", null);
			formatChoice.setSelectedIndex(state.format.mode, true);
			precisionField = new TextField("Precision:", 
				Integer.toString(state.format.digits), 2, TextField.NUMERIC);
			formatForm.append(formatHelpLabel);
			formatForm.append(formatChoice);
			formatForm.append(precisionField);
			formatForm.addCommand(okFormatCommand);
			formatForm.addCommand(cancelCommand);
			formatForm.setCommandListener(this);
			display.setCurrent(formatForm);
		} else if (cmd == clearCommand) {
			leftRepeat = rightRepeat = 0;
			overwriteMode = false;
			// baseMode > 1 ? 4 : baseMode * 7 is the same page rule as elsewhere: 0 for decimal, 7
			// for binary, 4 otherwise. Only the current line and the answer text are cleared;
			// lastAnswer keeps its value.
			keyPage = state.baseMode > 1 ? 4 : state.baseMode * 7;
			state.formulas[state.baseMode][lineIndex] = "";
			state.entries[state.baseMode][lineIndex] = "";
			visibleCursor = formulaCursor = entryCursor = 
				scrollOffset = 0;
			state.answer = "0";
			fullRedraw = true;
			repaint();
		} else if (cmd == exitCommand) {
			try {
				// Exit is delegated to the application object held in state.
				state.destroyApp(false);
			} catch (Exception e) {
				showError(e, "destroyApp");
			}
		}
	}
	/**
	 * Parses one term from parsePos and leaves parsePos on the next unread character, normally a
	 * '_' marker. strict 0 reads a full product; strict 1 reads one factor, as for a function
	 * argument or the right side of '*' or '/'; strict 2 reads a bare operand taking only postfix
	 * q or !. testInput gives a strict 1 call the literal splitting of strict 0. Any error sets
	 * errorFlag, returns zero and moves parsePos to the end.
	 */
	private BigNumber parseTerm(String str, int strict,
			boolean testInput) {
		// temp carries the degree for 'V' and the power of ten for 'd'.
		BigNumber val = new BigNumber(BigNumber.ZERO);
		BigNumber temp = new BigNumber(2);
		boolean gotValue = false;
		try {
			// Prefix cases consume their letter and read their argument as one factor with strict
			// 1, so s30 is a single sine. s, h and t pass the argument through toRadians; i, o and
			// j pass the result through fromRadians; the hyperbolic letters use neither.
			switch (str.charAt(parsePos)) {
			case 'S':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.sinh();
				gotValue = true;
				break;
			case 'T':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.tanh();
				gotValue = true;
				break;
			case 'I':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.asinh();
				gotValue = true;
				break;
			case 'O':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.acosh();
				gotValue = true;
				break;
			case 'J':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.atanh();
				gotValue = true;
				break;
			case 'v':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.sqrt();
				gotValue = true;
				break;
			case 'H':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.cosh();
				gotValue = true;
				break;
			case 'h':
				++parsePos;
				val.assign(toRadians(parseTerm(str, 1, false)));
				val.cos();
				gotValue = true;
				break;
			case 'm':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.negate();
				gotValue = true;
				break;
			case 'n':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.ln();
				gotValue = true;
				break;
			case 'x':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.exp();
				gotValue = true;
				break;
			case 'i':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.asin();
				val.assign(fromRadians(val));
				gotValue = true;
				break;
			case 's':
				++parsePos;
				val.assign(toRadians(parseTerm(str, 1, false)));
				val.sin();
				gotValue = true;
				break;
			case 'o':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.acos();
				val.assign(fromRadians(val));
				gotValue = true;
				break;
			case 't':
				++parsePos;
				val.assign(toRadians(parseTerm(str, 1, false)));
				val.tan();
				gotValue = true;
				break;
			case 'j':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.atan();
				val.assign(fromRadians(val));
				gotValue = true;
				break;
			case 'b':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.abs();
				gotValue = true;
				break;
			case 'g':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				val.log10();
				gotValue = true;
				break;
			case 'p':
				++parsePos;
				val.assign(BigNumber.PI);
				gotValue = true;
				break;
			case 'X':
				// Stored X and Y are decimal text whatever the current base; empty text counts as
				// zero.
				++parsePos;
				if (state.xValue.length() > 0)
					val.assign(state.xValue, 10);
				else
					val.assign(BigNumber.ZERO);
				gotValue = true;
				break;
			case 'Y':
				++parsePos;
				if (state.yValue.length() > 0)
					val.assign(state.yValue, 10);
				else
					val.assign(BigNumber.ZERO);
				gotValue = true;
				break;
			case 'W':
				++parsePos;
				val.assign(lastAnswer);
				gotValue = true;
				break;
			case '$':
				++parsePos;
				val.assign(parseTerm(str, 1, false));
				// '$' inverts the binary digits of its argument through bitwiseNot.
				val.assign(bitwiseNot(val));
				gotValue = true;
				break;
			case '(':
				++parsePos;
				// '(' reads a whole bracketed sum; parseSum returns with parsePos just past the
				// ')'.
				val.assign(parseSum(str, true));
				gotValue = true;
				break;
			}
			// Splitting an unmarked literal: endPos is the nearest '_' or ')', or the string end.
			// splitPos moves back to the first function letter before it, and recallPos, only for
			// strict > 0, moves to the first of p, W, X or Y before endPos.
			if (parsePos < str.length()) {
				if (testInput)
					strict = 0;
				int splitPos;
				int endPos;
				do {
					// offSet takes the ')' when it comes before the next '_', or when there is no
					// '_' at all.
					int offSet = str.indexOf('_', parsePos);
					int closePos;
					if ((closePos = str.indexOf(')', parsePos)) > 0
							&& closePos < offSet) {
						offSet = closePos;
					} else if (closePos > 0 && offSet < 0) {
						offSet = closePos;
					}
					if (offSet >= 0)
						splitPos = offSet;
					else
						splitPos = str.length();
					endPos = splitPos;
					int recallPos = splitPos;
					for (int i = 0; i < functionKeys.length(); 
							i++) {
						int found;
						if ((found = str.indexOf(functionKeys.charAt(i),
							parsePos)) >= 0 && found < splitPos) {
							splitPos = found;
						}
					}
					if (strict > 0)
						for (int i = 0; i < recallKeys.length(); 
								i++) {
							int found;
							if ((found = str.indexOf(recallKeys.charAt(i),
								parsePos)) >= 0 && found < recallPos) {
								recallPos = found;
							}
						}
					// A function letter inside the literal: the digits before it are read and
					// multiplied by the term from there on. At strict 0, 2p reads 2, then the
					// strict 1 call returns pi, giving 2 pi.
					if (splitPos < endPos) {
						// Inside an argument (strict > 0), only a recall value continues the
						// product. s2p is the sine of 2 pi, while in s2s3 the argument ends before
						// the second s, which the enclosing strict 0 call then multiplies in.
						if (strict > 0 && recallPos > 0 && recallPos <= splitPos
								&& recallPos != endPos) {
							if (!gotValue) {
								val.assign(str.substring(parsePos,
										recallPos), currentBase());
								parsePos = recallPos;
							}
							val.multiply(parseTerm(str, 1,
									false));
						} else if (strict > 0 && recallPos > 0
								&& recallPos > splitPos) {
							if (!gotValue) {
								val.assign(str.substring(parsePos,
										splitPos), currentBase());
								parsePos = splitPos;
							}
						}
						else if (strict == 0) {
							// With strict 0, which testInput also gives here, the loop runs again
							// after this multiply, so each further function letter in the literal
							// multiplies in another term.
							if (!gotValue) {
								val.assign(str.substring(parsePos,
										splitPos), currentBase());
								parsePos = splitPos;
							}
							val.multiply(parseTerm(str, 1,
									true));
						} else {
							if (!gotValue) {
								val.assign(str.substring(parsePos,
										splitPos), currentBase());
								parsePos = splitPos;
							}
						}
						gotValue = true;
					} else if (!gotValue) {
						// No function letter before the end: the literal runs to the '_' or ')'
						// found, or to the end of the string, where parsePos is put one past the
						// end.
						if (offSet > 0	&& parsePos < offSet) {
							val.assign(str.substring(
										parsePos, offSet), currentBase());
							parsePos = offSet;
							gotValue = true;
						} else if (offSet < 0
								&& parsePos < str.length()) {
							val.assign(str.substring(parsePos, 
									str.length()), currentBase());
							parsePos = str.length() + 1;
							gotValue = true;
						}
						splitPos = endPos;
					}
				} while (splitPos != endPos && strict == 0);
				if (testInput)
					strict = 1;
			}
			// A factor (strict 1 or 2) must produce a value. At strict 0 an empty term is let
			// through, and the 'd' branch below turns it into a power of ten.
			if (strict > 0 && !gotValue) {
				errorFlag = true;
				val.assign(BigNumber.ZERO);
				parsePos = str.length();
				return val;
			}
			//pressing 'q'
			if (parsePos < str.length() - 1
					&& str.charAt(parsePos + 1) == 'q') {
				// Postfix and infix operators are looked for at parsePos + 1 because parsePos
				// rests on their '_' marker, and parsePos += 2 steps over both marker and
				// operator; here 'q' squares the value.
				if (!gotValue) {
					errorFlag = true;
					val.assign(BigNumber.ZERO);
					parsePos = str.length();
					return val;
				}
				val.square();
				parsePos += 2;
			} //pressing '!'
			else if (parsePos < str.length() - 1
					&& str.charAt(parsePos + 1) == '!') {
				// The value is re-read from its own text so that isIntegral judges it as printed;
				// a value that is not an integer is an error.
				val.assign(val.toString());
				if (!val.isIntegral()) {
					errorFlag = true;
					val.assign(BigNumber.ZERO);
					parsePos = str.length();
					return val;
				}
				val.factorial();
				parsePos += 2;
			}
			// Marked operators apply to val left to right: 8_/2_*2 gives 8. '*' and '/' take a
			// strict 1 operand, which still absorbs the bitwise, shift, root, exponent and power
			// operators after it, so 2_*3_Q2 is 18. The other operators take a strict 2 operand.
			while (true) {
				if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == '*'
						&& strict == 0) {
					if (gotValue) {
						parsePos += 2;
						val.multiply(parseTerm(
								str, 1, true));
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == '/'
						&& strict == 0) {
					if (gotValue) {
						parsePos += 2;
						val.divide(parseTerm(
								str, 1, true));
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == '\\'
						&& !(strict == 2 && !testInput)) {
					if (gotValue) {
						parsePos += 2;
						val.xor(parseTerm(
								str, 2, false));
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == '|'
						&& !(strict == 2 && !testInput)) {
					if (gotValue) {
						parsePos += 2;
						val.or(parseTerm(
								str, 2, false));
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == '&'
						&& !(strict == 2 && !testInput)) {
					if (gotValue) {
						parsePos += 2;
						val.and(parseTerm(
								str, 2, false));
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == '%'
						&& strict != 2) {
					if (gotValue) {
						parsePos += 2;
						val.mod(parseTerm(
								str, 2, false));
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == '#'
						&& strict != 2) {
					if (gotValue) {
						parsePos += 2;
						val.andNot(parseTerm(
								str, 2, false));
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == '>'
						&& strict != 2) {
					// '>' shifts right by scaling by 2 to the minus n, and '<' shifts left by 2 to
					// the n; both round the result to an integer.
					if (gotValue) {
						parsePos += 2;
						val.scaleByPowerOfTwo(-parseTerm(str, 2, false)
								.toInteger());
						val.round();
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == '<'
						&& !(strict == 2 && !testInput)) {
					if (gotValue) {
						parsePos += 2;
						val.scaleByPowerOfTwo(
								parseTerm(str, 2, false)
										.toInteger());
						val.round();
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == 'V'
						&& !(strict == 2 && !testInput)) {
					if (gotValue) {
						parsePos += 2;
						// 'V' keeps the left value in temp and calls nthRoot on the right operand
						// with it.
						temp.assign(val);
						val.assign(parseTerm(str, 2, false));
						val.nthRoot(temp);
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == 'd'
						&& !(strict == 2 && !testInput)) {
					if (gotValue) {
						parsePos += 2;
						// 'd' multiplies by ten to the power of the right operand. With no value
						// before it, the term is that power of ten, so _d3 at the start of a
						// formula gives 1000.
						temp.assign(parseTerm(str, 2, false));
						temp.exp10();
						val.multiply(temp);
					} else {
						parsePos += 2;
						val.assign(parseTerm(str, 1, false));
						val.exp10();
					}
				} else if (parsePos < str.length() - 1
						&& str.charAt(parsePos + 1) == 'Q'
						&& !(strict == 2 && !testInput)) {
					if (gotValue) {
						parsePos += 2;
						val.pow(
							parseTerm(str, 2, false));
					} else {
						errorFlag = true;
						val.assign(BigNumber.ZERO);
						parsePos = str.length();
						return val;
					}
				} else {
					break;
				}
			}
			// A NaN from any operation is turned into the error result.
			if (!val.isNan()) {
				return val;
			}
			errorFlag = true;
			val.assign(BigNumber.ZERO);
			parsePos = str.length();
			return val;
		} catch (Exception e) {
			errorFlag = true;
			val.assign(BigNumber.ZERO);
			parsePos = str.length();
			return val;
		}
	}
	/**
	 * Parses a sum of terms from parsePos up to a ')' or the end. accum holds the total so far and
	 * temp the term after the last '+' or '-'; temp is added or subtracted only when the next '+',
	 * '-', ')' or the end arrives. Inside brackets (leftBracket true) parsePos is left just past
	 * the ')'; at the top level it is left on the ')'.
	 */
	private BigNumber parseSum(String str, boolean leftBracket) {
		int operator = '_';
		boolean gotValue = false;
		BigNumber accum = new BigNumber(BigNumber.ZERO);
		BigNumber temp = new BigNumber(BigNumber.ZERO);
		boolean gotSum = false;
		try {
			while (parsePos < str.length()) {
				// A '_' here should start '+', '-' or 'd', because parseTerm consumes the other
				// marked operators after a value; anything else reaching here had no value before
				// it.
				if (str.charAt(parsePos) == '_') {
					++parsePos;
					switch (str.charAt(parsePos)) {
					case 'd':
						// 'd' steps back onto its marker, so parseTerm sees it as an operator with
						// no value before it.
						--parsePos;
						if (!gotValue) {
							accum.assign(parseTerm(str, 0, false));
							gotValue = true;
						} else if (!gotSum) {
							accum.multiply(parseTerm(str, 0, false));
						} else {
							temp.multiply(parseTerm(str, 0, false));
							gotSum = true;
						}
						break;
					// Trace for 1_+2_-3: accum is 1; '+' reads temp 2; '-' adds the pending 2 to
					// accum, making 3, and reads temp 3; the end subtracts it, giving 0.
					case '+':
						if (!gotSum) {
							++parsePos;
							temp.assign(parseTerm(str, 0, false));
							gotSum = true;
							operator = '+';
						} else if (operator == '+') {
							accum.add(temp);
							operator = '+';
							++parsePos;
							temp.assign(parseTerm(str, 0, false));
						} else if (operator == '-') {
							accum.subtract(temp);
							operator = '+';
							++parsePos;
							temp.assign(parseTerm(str, 0, false));
						}
						break;
					case '-':
						if (!gotSum) {
							++parsePos;
							temp.assign(parseTerm(str, 0, false));
							gotSum = true;
							operator = '-';
						} else if (operator == '+') {
							accum.add(temp);
							operator = '-';
							++parsePos;
							temp.assign(parseTerm(str, 0, false));
						} else if (operator == '-') {
							accum.subtract(temp);
							operator = '-';
							++parsePos;
							temp.assign(parseTerm(str, 0, false));
						}
						break;
					default:
						errorFlag = true;
						accum.assign(BigNumber.ZERO);
						parsePos = str.length();
						return accum;
					}
				}
				else if (str.charAt(parsePos) == ')') {
					// temp is zeroed after folding, so the fold after the loop, which runs again
					// because gotSum stays true, does not count it twice.
					if (operator == '+') {
						accum.add(temp);
						temp.assign(BigNumber.ZERO);
					} else if (operator == '-') {
						accum.subtract(temp);
						temp.assign(BigNumber.ZERO);
					}
					if (!leftBracket) {
						--parsePos;
					}
					break;
				}
				else {
					// A term with no marker before it: the first one starts accum, and later ones
					// multiply into the current total or the pending term.
					if (!gotValue) {
						accum.assign(parseTerm(str, 0, false));
						gotValue = true;
					} else if (!gotSum) {
						accum.multiply(parseTerm(str, 0, false));
					} else {
						temp.multiply(parseTerm(str, 0, false));
						gotSum = true;
					}
				}
			}
			// Steps past the ')' that ended the loop; at the top level the earlier step back
			// cancels this.
			++parsePos;
			if (gotSum) {
				if (operator == '+') {
					accum.add(temp);
					temp.assign(BigNumber.ZERO);
				} else if (operator == '-') {
					accum.subtract(temp);
					temp.assign(BigNumber.ZERO);
				} else {
					accum.multiply(temp);
					temp.assign(BigNumber.ZERO);
				}
			}
			// A NaN total becomes the error result, as in parseTerm.
			if (!accum.isNan()) {
				return accum;
			}
			errorFlag = true;
			accum.assign(BigNumber.ZERO);
			parsePos = str.length();
			return accum;
		} catch (Exception e) {
			errorFlag = true;
			accum.assign(BigNumber.ZERO);
			parsePos = str.length();
			return accum;
		}
	}
	// radix of the current base mode
	private int currentBase() {
		// Base mode indexes 0 to 3 mean radix 10, 2, 8 and 16, the order of the base choice; any
		// other value falls back to 10.
		switch (state.baseMode) {
		case 0:
			return 10;
		case 1:
			return 2;
		case 2:
			return 8;
		case 3:
			return 16;
		}
		return 10;
	}

	// transforms BigNumber to String by using radix
	private static String formatValue(BigNumber val, int radix) {
		// Other radixes round to an integer first, then drop everything before the first character
		// found in test. For example, "0001F" becomes "1F", and text containing none of them, such
		// as "0000", becomes "0".
		if (radix != 10) {
			BigNumber temp = new BigNumber(val);
			temp.round();
			String str = temp.toString(radix);
			String test = "123456789ABCDEF.R";
			int start = 0;
			int end = str.length();
			// start is reused as each character's first index, and end keeps the smallest one
			// found.
			for (int i = 0; i < test.length(); i++) {
				if ((start = str.indexOf(test.charAt(i),
					0)) >= 0 && start < end) {
					end = start;
				}
			}
			if (str.substring(end).length() > 0) {
				return str.substring(end);
			} else {
				return "0";
			}
		} else {
			return val.toString(10);
		}
	}
	// inverts every binary digit of the value
	private BigNumber bitwiseNot(BigNumber val) {
		// Flips every 0 and 1 of the value's binary text. formatValue gives that text without
		// leading zeros, so the width is the value's own bit length: 5, which is 101, becomes 010,
		// that is 2, and 0 becomes 1. Other characters are dropped.
		String input = formatValue(val, 2);
		String work = "";
		for (int i = 0; i < input.length(); i++) {
			if (input.charAt(i) == '0') {
				work = work.concat("1");
			} else if (input.charAt(i) == '1') {
				work = work.concat("0");
			}
		}
		return new BigNumber(work, 2);
	}

	/**
	 * Converts val in place from state.angleUnit to radians and returns the same object: degrees
	 * times pi/180, grads times pi/200, arc length times 2 pi, radians unchanged. 90 degrees gives
	 * pi/2.
	 */
	private BigNumber toRadians(BigNumber val) {
		if (state.angleUnit == 1) {
			val.multiply(BigNumber.PI);
			val.divide(180);
		}
		else if (state.angleUnit == 2) {
			val.multiply(BigNumber.PI);
			val.divide(200);
		}
		else if (state.angleUnit == 3) {
			val.multiply(BigNumber.PI);
			val.multiply(2);
		}
		return val;
	}

	/**
	 * Inverse of toRadians, also in place: radians times 180/pi for degrees, times 200/pi for
	 * grads, and divided by 2 pi for arc length.
	 */
	private BigNumber fromRadians(BigNumber val) {
		if (state.angleUnit == 1) {
			val.multiply(180);
			val.divide(BigNumber.PI);
		}
		else if (state.angleUnit == 2) {
			val.multiply(200);
			val.divide(BigNumber.PI);
		}
		else if (state.angleUnit == 3) {					
			val.divide(BigNumber.PI);
			val.divide(2);
		}
		return val;
	}
}
