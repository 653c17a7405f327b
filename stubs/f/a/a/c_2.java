package f.a.a;

/**
 * Stand-in for the fingerprint library's error (obfuscated name as the app calls it; not served by
 * any registry): b() is the message shown to the user.
 */
public class c_2 extends Exception {

    public c_2(String message) {
        super(message);
    }

    public String b() {
        return getMessage();
    }
}
