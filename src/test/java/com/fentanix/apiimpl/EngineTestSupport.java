/*
 * Gives each test its own host, a connection signed in over it, and the session, domain and object
 * store reached through that connection. The host is started on every test and stopped after it,
 * and the user's Subject is pushed on the thread when connecting and popped on teardown, so tests
 * do not share a host or a signed-in user.
 */
package com.fentanix.apiimpl;

import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.DispatchEntries;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.Session;
import com.fentanix.apiimpl.util.SessionLocator;
import com.fentanix.stub.WsiHost;
import com.sun.security.auth.UserPrincipal;

import java.util.Map;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in WSI host on a free localhost port for each test and signs in as alice over MTOM.
 */
public abstract class EngineTestSupport {

    protected WsiHost host;
    protected ConnectionImpl conn;
    protected Session session;
    protected DomainImpl domain;
    protected ObjectStoreImpl os;

    /**
     * Order matters: the connection is made first, so the session, domain and object store lookups
     * all run as the pushed user, and the object store is fetched by the name "OS1" from the
     * domain.
     */
    @BeforeEach
    void startHost() throws Exception {
        host = WsiHost.start(0, Map.of("alice", "secret"));
        conn = connect(host.getUri(false), "alice", "secret");
        session = SessionLocator.getSession(conn);
        domain = (DomainImpl) DispatchEntries.fetchObject(conn, "Domain", null, null);
        os = (ObjectStoreImpl) DispatchEntries.fetchObject(domain, "ObjectStore", "OS1", null);
    }

    @AfterEach
    void stopHost() {
        // Only when the host started is the Subject popped, undoing the push made in connect, so
        // the thread's UserContext carries no user into the next test.
        if (host != null) {
            UserContext.get().popSubject();
            host.stop();
        }
    }

    /** A connection to the URI, with the user's Subject pushed on the thread's UserContext. */
    protected static ConnectionImpl connect(String uri, String user, String password) {
        Subject subject = new Subject();
        subject.getPrincipals().add(new UserPrincipal(user));
        // The password is held as a private credential beside the user principal.
        subject.getPrivateCredentials().add(password);
        UserContext.get().pushSubject(subject);
        return new ConnectionImpl(uri);
    }
}
