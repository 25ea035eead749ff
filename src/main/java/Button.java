/**
 * A labelled button of a soft-key set: the label shown and the key code it stands for.
 */
public class Button {
    String label;
    int keyCode;

    public Button(String label, int keyCode) {
        this.label = label;
        this.keyCode = keyCode;
    }
}
