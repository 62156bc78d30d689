/*
 * Puts the game at its main menu, then swaps the emulator's MicroEmulator for a proxy that records
 * the URLs passed to platformRequest and notes notifyDestroyed instead of ending. One test walks
 * the four entries of screen 15 and checks each link, and that the last one ends the MIDlet. The
 * others call UrlSigner.buildSignedUrl with a fixed nonce, and call the private
 * GameCanvas.resolveUrl through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class LinksTest {
    /**
     * Static and shared by the tests; filled in the order the MIDlet makes its requests.
     */
    static final List<String> urls = new ArrayList<>();
    /**
     * volatile because it is written on the MIDlet's side and read by the waitFor poll.
     */
    static volatile boolean destroyed;

    // Records what the MIDlet hands to the host's platformRequest and notifyDestroyed
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(0, false);
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(LinksTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        urls.add((String) args[0]);
                        // false tells the MIDlet it need not exit for the request to be handled.
                        return false;
                    }
                    // notifyDestroyed is only recorded, not passed to the host; every other call
                    // goes to the original.
                    if (method.getName().equals("notifyDestroyed")) {
                        destroyed = true;
                        return null;
                    }
                    return method.invoke(host, args);
                }));
    }

    /**
     * Opens screen 15 from the main menu and fires the entry that lies item steps down.
     */
    private static void more(int item) {
        Phone.waitFor(() -> Phone.screen() == 4, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 15, 5000);
        for (int i = 0; i < item; ++i) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    // portal, community (signed, with the language), visit and exit links reach the host; exit ends the MIDlet
    @Test
    public void linksReachThePlatformAndExitEnds() {
        // Three downs from the main menu's first entry reach the one that opens screen 15.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        more(0);
        Phone.waitFor(() -> urls.size() == 1, 5000);
        assertEquals("http://racer.example/games", urls.get(0));
        more(1);
        Phone.waitFor(() -> Phone.screen() == 21, 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> urls.size() == 2, 5000);
        // The nonce is 32 hex digits, and l carries the language in use.
        assertTrue(urls.get(1), urls.get(1).matches("http://racer\\.example/community\\?GID=7&n=[0-9a-f]{32}&l=en&s=[0-9a-f]+"));
        more(2);
        Phone.waitFor(() -> Phone.screen() == 20, 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> urls.size() == 3, 5000);
        assertEquals("http://racer.example/", urls.get(2));
        more(3);
        Phone.waitFor(() -> Phone.screen() == 22, 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> destroyed, 5000);
        // The exit confirmation also hands the same address as the first entry to the platform
        // before ending.
        assertEquals("http://racer.example/games", urls.get(3));
    }

    // The signature: checksum of the nonce's first half stirred GID times, xor GID, behind its byte checksum
    @Test
    public void signedUrlForKnownNonceAndGid() {
        // communityUrl is static, so it is saved and put back before the assertion.
        String key = UrlSigner.communityUrl;
        UrlSigner.communityUrl = "http://t.example/c?GID=3&n";
        // Fixed nonce parts make the signature deterministic; they appear in n as 16, 8 and 8 hex
        // digits.
        UrlSigner.nonceHigh = 0x0123456789abcdefL;
        UrlSigner.nonceLow = 0x11111111;
        UrlSigner.nonceTail = 0x22222222;
        String url = UrlSigner.buildSignedUrl(3, "fr");
        UrlSigner.communityUrl = key;
        assertEquals("http://t.example/c?GID=3&n=0123456789abcdef1111111122222222&l=fr&s=95700a6be", url);
    }

    // "jad:KEY" reads the JAD; "jad:KEY|TEMPLATE" appends the value URL-encoded to the template
    @Test
    public void resolveUrlReadsTheJad() throws Exception {
        // resolveUrl is private and static, hence setAccessible and a null receiver.
        Method resolve = GameCanvas.class.getDeclaredMethod("resolveUrl", String.class);
        resolve.setAccessible(true);
        assertEquals("http://racer.example/", resolve.invoke(null, "jad:Visit-URL"));
        assertEquals("http://t.example/go?a=1&url=http%3A%2F%2Fracer.example%2F", resolve.invoke(null, "jad:Visit-URL|http://t.example/go?a=1"));
    }
}
