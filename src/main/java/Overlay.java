/**
 * The type of Engine's overlay slot, which stays empty.
 */
public class Overlay {
}
