package com.fentanix.apiimpl.transport.ejb;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.wsi.ServerHelperNst;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Hands uploaded content to the engine before ExecuteChanges runs. The engine is looked up in the naming
 * context (by default under ServerHelperNst.ENGINE_JNDI_NAME) and takes the content as a BiConsumer of the
 * call context and each content handle, in list order.
 */
public class ContentPush {
    private final Context naming;
    private final ArrayList uploadHandles;
    private final String engineName;
    private final ClientCallContext context;

    public ContentPush(Context naming, ArrayList uploadHandles, String engineName, ClientCallContext context) {
        this.naming = naming;
        this.uploadHandles = uploadHandles;
        this.engineName = engineName != null ? engineName : ServerHelperNst.ENGINE_JNDI_NAME;
        this.context = context;
    }

    /** Bounds the threads pushing content; pushes run one at a time on the calling thread, under its Subject. */
    public void setMaxThreads(int maxThreads) {
    }

    public void uploadContent() {
        if (uploadHandles == null || uploadHandles.isEmpty()) {
            return;
        }
        if (naming == null) {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_NO_INITIAL_CONTEXT, null);
        }
        Object engine;
        try {
            engine = naming.lookup(engineName);
        } catch (NamingException e) {
            throw new EngineRuntimeException(e, ExceptionCode.TRANSPORT_UNABLE_TO_LOCATE_EJB,
                    new Object[] { engineName });
        }
        if (!(engine instanceof BiConsumer)) {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EJB_UNABLE_TO_CREATE_CONTENT_UPLOAD_EJB,
                    engineName);
        }
        BiConsumer<ClientCallContext, Object> sink = (BiConsumer<ClientCallContext, Object>) engine;
        for (int lp = 0; lp < uploadHandles.size(); lp++) {
            sink.accept(context, uploadHandles.get(lp));
        }
    }
}
