package com.fentanix.apiimpl.wsi;

import com.fentanix.apiimpl.core.Session;

import java.net.URI;
import java.util.Locale;

import javax.xml.namespace.QName;

/**
 * A session with the engine's web service (WSI) at a URI, in the attachment binding that URI names.
 */
public abstract class ServiceSessionWsi extends Session {

    private final String uri;

    private final Binding binding;

    protected ServiceSessionWsi(String uri) {
        this.uri = uri;
        this.binding = new Binding(uri);
    }

    public String getUri() {
        return uri;
    }

    public Binding getBinding() {
        return binding;
    }

    /**
     * The binding of a URI: type 1 (DIME attachments, SOAP 1.1) when its path names DIME, else type 2 (MTOM, SOAP
     * 1.2). The service lives in the fn40 schema namespace (only the namespace of its name is read).
     */
    public static final class Binding {

        private static final QName SERVICE_NAME = new QName("http://www.fentanix.com/ns/fnce/2006/11/ws/schema", "");

        private final int type;

        Binding(String uri) {
            type = URI.create(uri).getPath().toUpperCase(Locale.ROOT).indexOf("DIME") >= 0 ? 1 : 2;
        }

        public int getType() {
            return type;
        }

        public QName getServiceName() {
            return SERVICE_NAME;
        }
    }
}
