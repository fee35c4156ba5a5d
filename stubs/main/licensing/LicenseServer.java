// Stand-in for the Play licence server that the download service asks before it fetches the
// expansion file. No licence server can be reached here: it keeps what it was asked, for a run to
// read, and always refuses.
package licensing;

public class LicenseServer {
    public static String askedPackage;
    public static String askedKey;
    public static byte[] askedSalt;

    public static boolean allows(String packageName, String publicKey, byte[] salt) {
        askedPackage = packageName;
        askedKey = publicKey;
        askedSalt = salt;
        return false;
    }
}
