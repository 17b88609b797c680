/*
 * Stand-in for the application server that hosts the engine's WSI listener: a small HTTP server on localhost (the
 * JDK's com.sun.net.httpserver) serving an MTOM path and a DIME path. Each POST goes to
 * ServiceSessionNst.sHandleIncomingRequest, which calls the engine (an InMemoryEngine) found
 * through StubNaming. Sign-in is a stand-in too: users are the name/password pairs the host is given; anyone else
 * gets a null Subject, hence E_NOT_AUTHENTICATED.
 */
package com.fentanix.stub;

import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.wsi.ServerHelperNst;
import com.fentanix.apiimpl.wsi.ServiceSessionNst;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.security.auth.UserPrincipal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.Subject;

public class WsiHost {

    public static final String MTOM_PATH = "/wsi/FNCEWS40MTOM/";
    public static final String DIME_PATH = "/wsi/FNCEWS40DIME/";

    private final Map<String, String> users;
    private final InMemoryEngine engine = new InMemoryEngine();
    private HttpServer server;
    private ExecutorService executor;
    private boolean verbose = false;

    /** A host over a new InMemoryEngine; users maps each user name to its password. */
    public WsiHost(Map<String, String> users) {
        this.users = new HashMap<String, String>(users);
        engine.addPrincipals(users.keySet());
    }

    /** Starts a host over a new InMemoryEngine on the given port (0: a free one). */
    public static WsiHost start(int port, Map<String, String> users) throws IOException {
        final WsiHost host = new WsiHost(users);
        host.start(port);
        return host;
    }

    /** Binds the engine in StubNaming, makes StubNaming the initial context factory and starts listening. */
    public synchronized void start(int port) throws IOException {
        StubNaming.install();
        StubNaming.bind(ServerHelperNst.ENGINE_JNDI_NAME, engine);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(MTOM_PATH, this::handle);
        server.createContext(DIME_PATH, this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "WsiHost");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URI a client connects to: the MTOM path, or the DIME one. */
    public String getUri(boolean dime) {
        return "http://localhost:" + getPort() + (dime ? DIME_PATH : MTOM_PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            final String path = exchange.getRequestURI().getPath();
            final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            final Notifier notifier = new Notifier();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A session per request: it holds the state of the request it handles
            final ServiceSessionNst session = new ServiceSessionNst("http://localhost:" + getPort() + path);
            try {
                session.sHandleIncomingRequest(path, contentType == null ? "" : contentType, in, out, notifier);
            } catch (Throwable t) {
                // What escapes is answered with the forced SOAP fault
                out.reset();
                notifier.fault = true;
                final String ns = notifier.soapNamespace;
                notifier.contentType = (ns != null && ns.indexOf("xmlsoap.org") >= 0)
                        ? "text/xml; charset=utf-8" : "application/soap+xml; charset=utf-8";
                try {
                    session.sForceSoapFault(t, out, ns);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            final int status = notifier.fault
                    ? ConfigValueLookup.getValueAsInt(ConfigValueLookup.WSI_HTTP_FAULT_RESPONSE_CODE, 500)
                    : ConfigValueLookup.getValueAsInt(ConfigValueLookup.WSI_HTTP_SUCCESS_RESPONSE_CODE, 200);
            if (verbose) {
                System.out.println("POST " + path + " -> " + status);
            }
            final byte[] body = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", notifier.contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }

    // Takes what the request handling tells the server, and signs users in
    private final class Notifier implements ServiceSessionNst.ServerCallbackNotifier {
        String contentType = "application/soap+xml; charset=utf-8";
        String soapNamespace = null;
        boolean fault = false;

        public void sayContentType(String contentType) {
            this.contentType = contentType;
        }

        public void sayFaultStream(OutputStream faultStream) {
        }

        public void sayFault(boolean isFault) {
            fault = isFault;
        }

        public void sayUserAgent(String userAgent) {
        }

        public void saySoapNamespace(String namespace) {
            soapNamespace = namespace;
        }

        public Object[] wsiAuthenticator(String username, String password, String binarySecurityToken,
                String binarySecurityTokenValueType, String securityHeaderXmlBlob) {
            final String known = (username == null) ? null : users.get(username);
            if (known == null || ! known.equals(password)) {
                return new Object[] { null };
            }
            final Subject subject = new Subject();
            subject.getPrincipals().add(new UserPrincipal(username));
            return new Object[] { subject };
        }
    }

    /** Arguments: the port (0: a free one), then the users as name:password pairs. Runs until killed. */
    public static void main(String[] args) throws Exception {
        final Map<String, String> users = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            final int colon = args[i].indexOf(':');
            users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        final WsiHost host = new WsiHost(users);
        host.verbose = true;
        host.start(Integer.parseInt(args[0]));
        System.out.println("WSI host listening on " + host.getUri(false) + " and " + host.getUri(true) + " ("
                + users.size() + " users)");
        Thread.currentThread().join();
    }
}
