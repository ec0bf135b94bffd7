/*
 * Part of the backend stand-in (see StubServer): the report base (report/). A plain stand-in of
 * a report renderer: every *.aspx page answers a small PDF naming the report and the record.
 */
package stubserver;

import java.util.Map;

final class Reports {

    private Reports() {
    }

    static void register(StubServer s) {
        s.report("GET", "{page}", r -> {
            String page = r.param("page");
            if (!page.toLowerCase().endsWith(".aspx")) {
                throw new StubServer.ApiError(404, "No report " + page + ".");
            }
            StringBuilder record = new StringBuilder();
            for (Map.Entry<String, String> e : r.query.entrySet()) {
                record.append(e.getKey()).append(' ').append(e.getValue()).append(' ');
            }
            return new StubServer.Reply(200, Pdf.of(page.substring(0, page.length() - 5), record.toString().trim()),
                    "application/pdf");
        });
    }
}
