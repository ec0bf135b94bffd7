/*
 * Part of the backend stand-in (see StubServer).
 */
package stubserver;

final class RunAds {

    private RunAds() {
    }

    static void register(StubServer s) {
    }
}
