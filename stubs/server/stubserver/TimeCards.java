/*
 * Part of the backend stand-in (see StubServer).
 */
package stubserver;

final class TimeCards {

    private TimeCards() {
    }

    static void register(StubServer s) {
    }
}
