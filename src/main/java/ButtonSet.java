/**
 * Holds a left button in slot 0 and a right one in slot 1, allocating the pair lazily; clear drops
 * both.
 */
public final class ButtonSet {
	
	private Button[] buttons;
	
	public final void clear() {
		buttons = null;
	}

	public final void setLeft(String label, int keyCode) {
		if (buttons == null)
			buttons = new Button[2];
		buttons[0] = new Button(label, keyCode);
	}

	public final void setRight(String label, int keyCode) {
		if (buttons == null)
			buttons = new Button[2];
		buttons[1] = new Button(label, keyCode);
	}

}
