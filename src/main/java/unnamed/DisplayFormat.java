/*
 * Plain format settings; BigNumber.toString(DisplayFormat) reads its mode, digits, columns and
 * decimalPoint.
 */
package unnamed;

// number format options
public class DisplayFormat {
	public int radix = 10;
	public int columns = 30;
	public int digits = 16;
	public int mode = 0;
	public char decimalPoint = '.';
	public boolean grouping = true;
	public char padChar = '\0';
	public int minWidth = 0;
}
