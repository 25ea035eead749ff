import javax.microedition.lcdui.Graphics;

/**
 * The byte codec of the save record and the server messages (an XOR with a fixed key, so the
 * length is kept and decode(encode(x)) equals x), and the base of a sized drawable element.
 */
public abstract class Codec {
    private static final byte[] KEY = { 0x3A, 0x5C, 0x17, 0x6E, 0x21, 0x48, 0x7B, 0x05 };

    protected int width;
    protected int height;

    protected Codec(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void update() {
    }

    protected abstract void paint(Graphics g);

    public static byte[] encode(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) (in[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    public static byte[] decode(byte[] in) {
        return encode(in);
    }
}
