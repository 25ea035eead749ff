/**
 * Makes ground contacts.
 */
public final class ContactMaker {
    public static final ContactMaker instance = new ContactMaker();

    /**
     * Each call returns a new GroundContact, storing the arguments as given without normalizing
     * them.
     */
    public GroundContact make(float nx, float ny, float nz, float d) {
        return new GroundContact(nx, ny, nz, d);
    }
}
