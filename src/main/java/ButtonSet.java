public final class ButtonSet {
	
	private Button[] buttons;
	
	/**
	 * Later users of buttons must handle null.
	 */
	public final void clear() {
		buttons = null;
	}

}
