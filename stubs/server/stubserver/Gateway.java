/*
 * Part of the backend stand-in (see StubServer): the payment gateway base (pg/). It is a billing
 * service, not rebuilt: it serves the two documents the app shows.
 */
package stubserver;

final class Gateway {

    private Gateway() {
    }

    static void register(StubServer s) {
        s.gateway("GET", "Images/BBH_Privacy_Policy.pdf", r -> new StubServer.Reply(200,
                Pdf.of("Privacy Policy", "What the service keeps of your data and why."), "application/pdf"));
        s.gateway("GET", "Images/BBH_Terms_and_Conditions.pdf", r -> new StubServer.Reply(200,
                Pdf.of("Terms and Conditions", "The terms of using the service."), "application/pdf"));
    }
}
