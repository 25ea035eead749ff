/**
 * Base class of Kart.
 */
public class FloatListener {
}
