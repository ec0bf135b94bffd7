/*
 * Part of the backend stand-in (see StubServer).
 */
package stubserver;

final class Drivers {

    private Drivers() {
    }

    static void register(StubServer s) {
    }
}
