/*
 * Single-line uppercase text entry widget with phone-style multi-tap input and an optional
 * on-screen keypad. Key events enter through keyPressed, which times key changes and passes them
 * to handleKey. handleKey inserts typed characters directly, deletes or clears, or cycles a
 * pending multi-tap letter that commitMultiTap later inserts through insertChar. insertChar,
 * deleteChar and setText keep cursorX and scrollX in step with the text so paint can draw the
 * caret and shift the string inside a clipped box. The text and keypad flags are static, so all
 * instances share one buffer, and each constructor empties it.
 */
import javax.microedition.lcdui.Graphics;

public final class T9TextField extends Widget {
	
	/**
	 * Static, so it is shared by all instances and readable from the static getText.
	 */
	private static String text = "";
	
	/**
	 * lastKeyTime is stamped by each handled key for the 500 ms repeat filter; keyChangeTime marks
	 * when a different key code first arrived, used for the 1 s clear and the 700 ms commit.
	 */
	private long lastKeyTime = 0, keyChangeTime = 0;
	private boolean multiTapActive = false;
	/**
	 * multiTapKey is the raw key code whose letter group is cycling; multiTapIndex is the position
	 * in that group's row of keyChars.
	 */
	private int multiTapKey = 0, multiTapIndex = 0;
	private int lastKey = 0;
	
	/**
	 * Indexed by the digit from keyToDigit; each row ends with its digit, except row 0, which
	 * starts with it.
	 */
	private char[][] keyChars = {
		{'0', ' ', '-'},
		{'1'},
		{'A', 'B', 'C', '2'},
		{'D', 'E', 'F', '3'},
		{'G', 'H', 'I', '4'},
		{'J', 'K', 'L', '5'},
		{'M', 'N', 'O', '6'},
		{'P', 'Q', 'R', 'S', '7'},
		{'T', 'U', 'V', '8'},
		{'W', 'X', 'Y', 'Z', '9'},
	};
	
	/**
	 * cursorX is the caret's pixel offset in the visible area; scrollX is zero or negative and
	 * shifts the drawn text left once it overflows width - 8 pixels.
	 */
	private int cursorIndex = 0;
	private int cursorX = 0;
	private int scrollX = 0;
	/**
	 * keypadVisible starts from the first-run flag.
	 */
	private static boolean keypadVisible = GameSettings.getFirstRunDone(), keypadReady = false;
	
	public T9TextField(Widget parent, int x, int y, int width, int height) {
		// Position is fixed at 0,0 and height at 30, whatever x, y and height are passed.
		super(parent, 0, 0, width, 30);
		
		text = "";
		setFocusable(true);
	}
	
	/**
	 * Only the first call shows the keypad; later calls do nothing.
	 */
	public static void enableKeypad() {
		if (!keypadReady) {
			keypadReady = true;
			keypadVisible = true;
		}
	}
	
	public final void paint(Graphics g, int ofsX, int ofsY) {
		int x = this.x + ofsX, y = this.y + ofsY;
			
			try 
			{
				g.setColor(0x000000);
				g.fillRect(x - 1, y - 1, width + 2, height + 2);
				g.setColor(0xDDDDDD);
				g.fillRect(x + 1, y + 1, width - 2, height - 2);
				
				// The caller's clip is saved so the narrowed text clip can be restored after
				// drawing.
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
		
				g.setClip(x + 4, y + 2, width - 7, height -2);
				
				Font2.stringWidth(text.substring(0, cursorIndex));
				Font2.drawString(g, text, x + 4  + scrollX , y + (height - Font2.getHeight()) / 2);
				// The two-pixel caret blinks, drawn while the clock modulo 500 is 0 to 250.
				if (hasFocus() && System.currentTimeMillis() % 500 <= 250) {
					g.setColor(0x000000);
					g.drawLine(x + 4 + cursorX , y + (height - Font2.getHeight()) / 2, x + 4 + cursorX, y + (height + Font2.getHeight() - 1) / 2);
					g.drawLine(x + 5 + cursorX , y + (height - Font2.getHeight()) / 2, x + 5 + cursorX, y + (height + Font2.getHeight() - 1) / 2);
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			} catch (Exception e) {
			e.printStackTrace();
			}
			
		if (multiTapActive) {
			// The popup sits 20 pixels above the field and is right-aligned to it once w is known.
			int popupY = this.y + ofsY - 20, popupX = this.x + ofsX + 20;
			byte digit = keyToDigit(multiTapKey);
			String letters = "";
			for (int i = 0;i < keyChars[digit].length; i++)
				letters += keyChars[digit][i];
			int leftWidth = 0, rightWidth = 0;
			if ((leftWidth = Font2.stringWidth(letters.substring(0, multiTapIndex))) > 0)
				leftWidth += 2;
			int charWidth = Font2.charWidth(keyChars[digit][multiTapIndex]);
			rightWidth = Font2.stringWidth(letters.substring(multiTapIndex + 1));
			// Example for key 2 at multiTapIndex 1: letters "ABC2", left part "A" plus a 2-pixel
			// gap, highlighted "B", right part "C2", plus 8 pixels of padding.
			int w = leftWidth + charWidth + rightWidth + 8;
			// With the last letter highlighted there is no right part, so one pixel of padding is
			// dropped.
			if ((multiTapIndex + 1) == letters.length())
				w -= 1;
			popupX += this.width - (w + 5);
			g.setColor(0x000000);
			g.fillRect(popupX - 2, popupY - 2, w + 4, 34);
			g.setColor(0xFFFFFF);
			g.fillRect(popupX, popupY, w, 30);
			Font2.drawString(g, letters.substring(0, multiTapIndex), popupX + 4, popupY + (30 - Font2.getHeight()) / 2);
			Font2.drawString(g, letters.substring(multiTapIndex + 1), popupX + 4 + leftWidth + charWidth, popupY + (30 - Font2.getHeight()) / 2);
			g.setColor(0x000000);
			// A black block is filled behind the highlighted letter.
			g.fillRect(popupX + 4 + leftWidth, popupY + 2, charWidth, 27);
			Font2.drawString(g, keyChars[digit][multiTapIndex] + "", popupX + 4 + leftWidth, popupY + 2);
		}
		
		// draw on screen T9 keypad
		if (KeyMap.instance == null)
			KeyMap.init();
		if (keypadVisible)
			paintKeypad(g);
		
	}
	
	private void paintKeypad(Graphics g) {
		// A 4x3 grid of 33-pixel cells on a 34-pixel row pitch, starting 10 pixels down. Example:
		// screenWidth 240 gives border 16 and colStep 74, so cells are 58 wide at x 16, 90 and
		// 164.
		int key = 0, oy = 10, border = Device.screenWidth / 15;
		int colStep = (Device.screenWidth - border) / 3;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 3; col++) {
				// The bottom-left cell is left empty.
				if (!(row == 3 && col == 0)) {
					Device.fillGradient(g, col * colStep + border, row * 34 + oy, colStep - border, 33, 0xCCCCCC, 0xAAAAAA, true);
					g.setColor(0x777777);
					g.drawRect(col * colStep + border,  row * 34 + oy, colStep - border, 33);
					// Cells 0..8 become keys 1..9 and cell 10 becomes key 0; cell 11 is drawn as
					// delete.
					key = row * 3 + col;
					if (key <= 9) key++;
					else if (key == 10) key = 0;
					int width = 0;
					if (row == 3 && col == 2)
						Font2.drawString(g, "delete", col * colStep + border +
								( colStep - border - Font2.stringWidth("delete")) / 2,
								row * 34 + oy + 5);
					else {
						// Each glyph plus a 2-pixel gap is summed so the row of letters can be
						// centred.
						for (int i = 0; i < keyChars[key].length; i++)
							width += Font2.charWidth(keyChars[key][i]) + 2;
						int lx = col * colStep + border + (colStep - border - width) / 2;
						for (int i = 0; i < keyChars[key].length; i++) {
							Font2.drawString(g, keyChars[key][i] + "", lx, row * 34 + oy);
							lx += Font2.charWidth(keyChars[key][i]) + 2;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Besides the ASCII digit codes, 1004 maps to 4 and 1003 to 6; anything else gives -1.
	 */
	private static byte keyToDigit(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9')
			return (byte) (keyCode - '0');
		if (keyCode == 1004)
			return 4;
		if (keyCode == 1003)
			return 6;
		return -1;
	}
	
	private boolean commitMultiTap() {
		if (!multiTapActive)
			return false;
		return insertChar(keyChars[keyToDigit(multiTapKey)][multiTapIndex]);
	}
	
	private boolean insertChar(char c) {
		
		// Input is refused only once the length exceeds 50, so the text can reach 51 characters.
		if (text.length() > 50)
			return false;
		
		text = text.substring(0, cursorIndex) + c + text.substring(cursorIndex);
		int charWidth = Font2.charWidth(c);
		// Past the right edge at width - 8 the caret is pinned and the text scrolls left by the
		// overflow. Example: width 100, cursorX 88, charWidth 6: 94 is not below 92, so scrollX
		// drops by 2 and cursorX becomes 92.
		if (cursorX + charWidth < width - 8) {
			cursorX += charWidth;
		} else {
			scrollX -= (cursorX + charWidth) - (width - 8);
			cursorX = width - 8;
		}
		
		cursorIndex++;
		return true;
	}
	
	public final void deleteChar() { 
		if (cursorIndex > 0) {
				
				int charWidth = Font2.charWidth(text.charAt(cursorIndex - 1));
				
				text = text.substring(0, cursorIndex - 1) + text.substring(cursorIndex);
				// If the text is scrolled left by more than the deleted glyph, it scrolls back and
				// the caret stays; otherwise scrolling is undone. Example: scrollX -2, charWidth
				// 6: cursorX falls by 4 and scrollX becomes 0.
				if (scrollX + charWidth < 0) {
					scrollX += charWidth;
				} else {
					cursorX -= charWidth + scrollX;
					scrollX = 0;
				}
				cursorIndex--;
		}
	}
	
	private boolean handleKey(int keyCode) {
		// The same key code within 500 ms of the last handled key is ignored.
		if (keyCode == lastKey && System.currentTimeMillis() - lastKeyTime < 500)
			return false;
		
		boolean update = false;
		
		// Codes 32 and up that Device does not treat as control keys are inserted directly in
		// uppercase; only the rest reach the branches below.
		if (keyCode >= 32 && !Device.isControlKey(keyCode)) {
			insertChar(("" + (char)  keyCode).toUpperCase().charAt(0));
			update = true;
		} else if (keyToDigit(keyCode) == -1) {
			if (Device.gameAction(keyCode) == -5 || Device.gameAction(keyCode) == -8) {
				// the same key a second or more after it was first pressed clears the text
				if (keyCode == lastKey && System.currentTimeMillis() - keyChangeTime >= 1000) {
					text = "";
					cursorIndex = 0;
					cursorX = 0;
					scrollX = 0;
				} else {
					
					// While a letter is pending, delete only cancels it; with none pending it
					// removes the character before the caret.
					if (multiTapActive) {
						multiTapActive = false;
							} 
						else deleteChar();
				}
				update = true;
			} else if (Device.gameAction(keyCode) == -6 || keyCode == '#') {
				if (multiTapActive) {
					commitMultiTap();
					multiTapActive = false;
				}
				update = true;
			}
		} else if (lastKey != keyCode) {
			// Reached by a digit key whose code differs from lastKey: the key already cycling
			// advances its letter, any other commits the pending letter and starts a new group at
			// index 0.
			if (keyCode == multiTapKey && multiTapActive) {
				// Wraps round the row, e.g. key 7 goes P, Q, R, S, 7, then back to P.
				multiTapIndex = (multiTapIndex + 1) % keyChars[keyToDigit(multiTapKey)].length;
			} else {
				commitMultiTap();
				if (keyToDigit(keyCode) != -1) {
					multiTapActive = true;
					multiTapKey = keyCode;
					multiTapIndex = 0;
				}
			}
			update = true;
		}
		
		lastKeyTime = System.currentTimeMillis();
		return update;
	}
	
	public final boolean keyPressed(int keyCode) {
		try
		{
			boolean update = false;
			
			
			// Restamped only on a change of key code, so repeats of one key keep the first time.
			if (keyCode != lastKey)
				keyChangeTime = System.currentTimeMillis();
			
			// Integer.MAX_VALUE skips handling but still becomes lastKey and still runs the
			// timeout check.
			if (keyCode != Integer.MAX_VALUE)
				update = handleKey(keyCode);
			
			lastKey = keyCode;
			
			// A pending letter is committed once 700 ms have passed since the current key code
			// first arrived.
			if (multiTapActive && System.currentTimeMillis() - keyChangeTime > 700) {
				update = commitMultiTap();
				multiTapActive = false;
			}
			
			// Game actions -1 and -2 commit any pending letter and give up focus.
			if (Device.gameAction(keyCode) == -1 || Device.gameAction(keyCode) == -2) {
				commitMultiTap();
				multiTapActive = false;
				this.setFocused(false);
				update = true;
			}
			
			return update;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception is printed and reported as needing a repaint.
			return true;
		}
	
	}
	
	public final int getCursorIndex() {
		return cursorIndex;
	}
	
	/**
	 * The cursor advances from where it is (from the start when it lies past the new text's end) to
	 * the end of the new text, scrolling as insertChar does.
	 */
	public final void setText(String newText) {
		text = newText;
		if (cursorIndex > text.length()) {
			cursorIndex = 0;
			cursorX = 0;
			scrollX = 0;
		}
		
		while (cursorIndex < text.length()) {
			int charWidth = Font2.charWidth(text.charAt(cursorIndex));
			
			if (cursorX + charWidth < width - 8) {
				cursorX += charWidth;
			} else {
				scrollX -= (cursorX + charWidth) - (width - 8);
				cursorX = width - 8;
			}
			
			cursorIndex++;
		}
	}
	
	/**
	 * Leading spaces are stripped; trailing ones are kept.
	 */
	public static String getText() {
		int counter = 0;
		while (counter < text.length() && text.charAt(counter)==' ')
			counter++;
		return text.substring(counter);
	}
	
	public final int getPreferredHeight() {
		return 40;
	}
	
	public final boolean pointerPressed(int x, int y) {
		if (keypadVisible) {
			// The parent's offset is added so touches line up with the grid paintKeypad draws.
			int offsetY = y + parent.getOffset();
			int key = 0, oy = 10, border = Device.screenWidth / 15;
			int colStep = (Device.screenWidth - border) / 3;
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 3; col++) {
					if (row == 3 && col == 0)
						continue;
					if (row == 3 && col == 2) {
						if (x >= col * colStep + border && x <= (col + 1) * colStep && offsetY >= row * 34 + oy && offsetY <= row * 34 + oy + 33) {
							// The delete cell feeds -8 straight to handleKey, skipping
							// keyPressed's timing and focus checks.
							handleKey(-8);
							return true;
						}
					} else {
						key = row * 3 + col;
						if (key <= 9) key++;
						else if (key == 10) key = 0;
						if (x >= col * colStep + border && x <= (col + 1) * colStep && offsetY >= row * 34 + oy && offsetY <= row * 34 + oy + 33) {
							// Other cells send their digit's ASCII code through keyPressed as if
							// typed.
							keyPressed('0' + key);
							return true;
						}
					}
				}
			}
		}
		// Touches outside any cell, or with the keypad hidden, go to Widget's default handling.
		return super.pointerPressed(x, y);
	}
	
}
