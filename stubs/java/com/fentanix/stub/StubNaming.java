/*
 * Stand-in for the application server's JNDI naming service: the smallest javax.naming InitialContextFactory, whose
 * contexts only look names up in one map of this JVM. Through it ServerHelperNst.getEnginePort() and ContentPush
 * find the engine bound under ServerHelperNst.ENGINE_JNDI_NAME (WsiHost binds its engine there).
 */
package com.fentanix.stub;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class StubNaming implements InitialContextFactory {

    private static final Map<String, Object> BOUND = new ConcurrentHashMap<String, Object>();

    /** Binds a name for every context of this factory. */
    public static void bind(String name, Object value) {
        BOUND.put(name, value);
    }

    /** Makes this factory the one new InitialContexts use (the java.naming.factory.initial system property). */
    public static void install() {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, StubNaming.class.getName());
    }

    /**
     * An unbound name gives null here, unlike JNDI, where lookup throws NameNotFoundException.
     */
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        // A context of which only lookup(String) is called: every call answers the value bound to its argument
        return (Context) Proxy.newProxyInstance(StubNaming.class.getClassLoader(), new Class<?>[] { Context.class },
            (proxy, method, args) -> BOUND.get(String.valueOf(args[0])));
    }
}
