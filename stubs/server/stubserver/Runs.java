/*
 * Part of the backend stand-in (see StubServer).
 */
package stubserver;

final class Runs {

    private Runs() {
    }

    static void register(StubServer s) {
    }
}
