/*
 * Runs calls over HTTP against the host from the engine test support and checks what crosses the
 * wire. One test puts a relay server in front of the DIME path and shows that DIME is refused
 * until a system property enables it. It then stores a document with content, reads it back, and
 * records every request and response. Another test checks that engine errors, and faults built by
 * sForceSoapFault, reach the caller with their exception code and message. The last test captures
 * the session logger's records for a successful fetch and a failed search. Global state changed
 * along the way is reset in finally blocks.
 */
package com.fentanix.apiimpl.wsi;

import static com.fentanix.api.exception.ExceptionCode.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.EngineTestSupport;
import com.fentanix.apiimpl.collection.DependentObjectListImpl;
import com.fentanix.apiimpl.core.*;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.IdGen;
import com.fentanix.apiimpl.util.SessionLocator;
import com.fentanix.stub.WsiHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** End to end: DIME, errors across the wire and call tracing. */
class WireJobsTest extends EngineTestSupport {

    /**
     * Asserts that the call throws an EngineRuntimeException with this code, and returns the
     * exception so callers can also check its message.
     */
    private static EngineRuntimeException assertCode(ExceptionCode code, Executable call) {
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, call);
        assertEquals(code, e.getExceptionCode());
        return e;
    }

    /**
     * Set by serve, and stopped in the finally block of the test that started it.
     */
    private HttpServer server;

    /** Starts the server on a free localhost port, handling every path; gives the URI of the path on it. */
    private String serve(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress; a backlog
        // of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so the path argument only shapes the returned URI.
        server.createContext("/", handler);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Headers and the exact body length must be sent before the body is written; closing the
     * exchange ends the response.
     */
    private static void answer(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    @Test
    void dimeIsRefusedUnlessEnabledAndThenCarriesContentBothWaysInSoap11() throws Exception {
        // A relay in front of the host's DIME path keeps each request and response with its content type
        List<String> wire = new ArrayList<>();
        // Each exchange is forwarded to host.getUri(true) with its original content type, and the
        // host's answer is passed back unchanged.
        String uri = serve(WsiHost.DIME_PATH, x -> {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            byte[] body = x.getRequestBody().readAllBytes();
            HttpURLConnection h = (HttpURLConnection)new URL(host.getUri(true)).openConnection();
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", type);
            h.getOutputStream().write(body);
            int status = h.getResponseCode();
            // HttpURLConnection throws from getInputStream on an error status, so bodies with a
            // status of 400 or more are read from the error stream.
            byte[] back = (status < 400 ? h.getInputStream() : h.getErrorStream()).readAllBytes();
            // ISO-8859-1 maps each byte to one char, so binary DIME data is recorded without
            // decoding errors and the content type stays at the start of each entry.
            wire.add(type + new String(body, ISO_8859_1));
            wire.add(h.getContentType() + new String(back, ISO_8859_1));
            answer(x, status, h.getContentType(), back);
        });
        ConnectionImpl dime = connect(uri, "alice", "secret");
        try {
            assertCode(TRANSPORT_WSI_DIME_UNSUPPORTED,
                    () -> DispatchEntries.fetchObject(dime, "Domain", null, null));
            System.setProperty("FileNet.WSI.EnableDIME", "true");
            // Cleared so that ConfigValueLookup sees the new system property instead of a value
            // cached during the refused call.
            ConfigValueLookup.clearCache();
            ObjectStoreImpl store = (ObjectStoreImpl)DispatchEntries.fetchObject((DomainImpl)DispatchEntries
                    .fetchObject(dime, "Domain", null, null), "ObjectStore", "OS1", null);
            // 3000 random bytes from a fixed seed, so the compared content is the same on every
            // run.
            byte[] data = new byte[3000];
            new Random(1).nextBytes(data);
            DocumentImpl doc = (DocumentImpl)DispatchEntries.createObject(store, "Document", IdGen.createId());
            // A ContentTransfer made for the DIME connection takes the bytes as its capture source
            // and becomes the document's only content element.
            ContentTransferImpl ct = (ContentTransferImpl)ObjectFactory.getInstance(
                    new DependentIdentity("ContentTransfer"), null, dime);
            DispatchEntries.SetCaptureSource_101(ct, new ByteArrayInputStream(data));
            doc.getProperties().putValue("ContentElements", new DependentObjectListImpl(List.of(ct)));
            // NO_REFRESH is used because the document is fetched again below, so the content is
            // read back from the server.
            SessionLocator.getSession(dime).executeChange(doc, RefreshMode.NO_REFRESH);
            DocumentImpl fetched = (DocumentImpl)DispatchEntries.fetchObject(store, "Document", doc.getObjectId(), null);
            // Element 0 is the single ContentTransfer added above; try-with-resources closes the
            // content stream.
            try (InputStream in = DispatchEntries.AccessContentStream_105(fetched, 0)) {
                assertArrayEquals(data, in.readAllBytes());
            }
        } finally {
            UserContext.get().popSubject();
            System.clearProperty("FileNet.WSI.EnableDIME");
            ConfigValueLookup.clearCache();
            // the engine side remembers that DIME was allowed; forget it for the tests after this one
            Field ok = ServiceSessionNst.class.getDeclaredField("USE_OF_DIME_IS_OK");
            ok.setAccessible(true);
            ok.set(null, false);
            server.stop(0);
        }
        // Checked after finally, so an earlier failure skips it; each exchange adds one request
        // entry and one response entry, which makes twelve entries six exchanges.
        assertEquals(12, wire.size());
        // The content type sits at the front of each entry, so startsWith checks the type while
        // contains checks the envelope namespace in the body.
        for (String m : wire)
            assertTrue(m.startsWith("application/dime") && m.contains("http://schemas.xmlsoap.org/soap/envelope/")
                    && !m.contains("http://www.w3.org/2003/05/soap-envelope"), m);
    }

    @Test
    void engineErrorsAndForcedFaultsReachTheCallerWithTheirCode() throws Exception {
        ObjectStoreImpl missing = (ObjectStoreImpl)DispatchEntries.getObject(domain, "ObjectStore", "OS2");
        // The failure is expected from the search against OS2, not from getObject above.
        EngineRuntimeException e = assertCode(E_OBJECT_NOT_FOUND, () -> new RepositorySearch()
                .fetchRows(new ObjectStore[] { missing }, new SearchSQL("SELECT Id FROM Folder"), null, null, null, null));
        // The message has to name the missing store, so the server-side detail survives the trip
        // back.
        assertTrue(e.getMessage().contains("OS2"), e.getMessage());

        // A server answering every call with sForceSoapFault's output
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // Every call to this server is answered with a fault built from whatever throwable thrown
        // holds at that moment, so the test can change the fault between calls.
        String uri = serve(WsiHost.MTOM_PATH, x -> {
            x.getRequestBody().readAllBytes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                new ServiceSessionNst(host.getUri(false)).sForceSoapFault(thrown.get(), out, null);
            } catch (Exception ex) {
                // HttpHandler.handle may only throw IOException, so other failures are wrapped in
                // one.
                throw new IOException(ex);
            }
            // SOAP 1.2 faults travel with status 500 and the application/soap+xml media type.
            answer(x, 500, "application/soap+xml; charset=utf-8", out.toByteArray());
        });
        ConnectionImpl c = connect(uri, "alice", "secret");
        try {
            // The message contains XML special characters and a non-ASCII letter, so getting back
            // an equal message shows the fault text is escaped and decoded intact.
            EngineRuntimeException denied = new EngineRuntimeException(E_ACCESS_DENIED, "/Folder <1> & \u00e9");
            thrown.set(denied);
            assertEquals(denied.getMessage(), assertCode(E_ACCESS_DENIED,
                    () -> DispatchEntries.fetchObject(c, "Domain", null, null)).getMessage());
            thrown.set(new IllegalStateException("not an engine exception"));
            // A throwable that is not an engine exception carries no exception code, so the caller
            // receives E_SERVER_ERROR.
            assertCode(E_SERVER_ERROR, () -> DispatchEntries.fetchObject(c, "Domain", null, null));
        } finally {
            UserContext.get().popSubject();
            server.stop(0);
        }
    }

    @Test
    void callTracingTracesEachRequestAndResponseAndAFailure() {
        List<LogRecord> records = new ArrayList<>();
        // Records are collected in memory by overriding publish, so StreamHandler never writes
        // them anywhere.
        Handler handler = new StreamHandler() {
            public void publish(LogRecord r) {
                records.add(r);
            }
        };
        Logger log = Logger.getLogger("com.fentanix.api.Session");
        log.addHandler(handler);
        // Parent handlers are cut off so nothing is printed, and FINE lets the request and
        // response records through.
        log.setUseParentHandlers(false);
        log.setLevel(Level.FINE);
        try {
            DispatchEntries.fetchObject(conn, "Domain", null, null);
            assertCode(RETRIEVE_SQL_SYNTAX_ERROR, () -> new RepositorySearch().fetchRows(
                    new ObjectStore[] { os }, new SearchSQL("SELECT FROM"), null, null, null, null));
        } finally {
            log.removeHandler(handler);
            log.setUseParentHandlers(true);
            // A null level makes the logger inherit its level from its parent again.
            log.setLevel(null);
        }
        List<String> lines = new ArrayList<>();
        for (LogRecord r : records) {
            // Only the first two words of each message are kept, for example "getObjects request",
            // so the rest of the text is ignored.
            String[] w = r.getMessage().split(" +");
            lines.add(r.getLevel() + " " + w[0] + " " + w[1]);
        }
        // The successful fetch logs a request and a response at FINE, while the failed search logs
        // its request and then a WARNING in place of a response.
        assertEquals(List.of("FINE getObjects request", "FINE getObjects response", "FINE executeSearch request",
                "WARNING executeSearch failed"), lines);
        assertTrue(records.get(2).getMessage().contains("SQL=SELECT FROM"), records.get(2).getMessage());
        // The WARNING record carries the thrown exception with the search's SQL syntax code.
        assertEquals(RETRIEVE_SQL_SYNTAX_ERROR,
                ((EngineRuntimeException)records.get(3).getThrown()).getExceptionCode());
    }
}
