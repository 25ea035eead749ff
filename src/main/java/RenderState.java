/**
 * Per-game render state. It holds nothing yet.
 */
public class RenderState {
}
