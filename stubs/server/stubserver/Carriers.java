/*
 * Part of the backend stand-in (see StubServer).
 */
package stubserver;

final class Carriers {

    private Carriers() {
    }

    static void register(StubServer s) {
    }
}
