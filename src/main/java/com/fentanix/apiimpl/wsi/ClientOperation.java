package com.fentanix.apiimpl.wsi;

import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.util.LocaleUtils;

import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

/**
 * What the client puts on each WSI request: the connection timeout and the SOAP headers.
 */
public final class ClientOperation {

    private ClientOperation() {
    }

    /**
     * The connect and read timeout in milliseconds: ten minutes.
     */
    public static int getConnectionTimeout(ConnectionImpl conn) {
        return 600000;
    }

    /**
     * The Security header for the Subject on top of the UserContext: the user name is the name of its first
     * Principal, the password its first private String credential. Without a Subject the header has no UsernameToken.
     */
    public static Security getSoapEnvelopeSecurity() {
        final Security security = new Security();
        final Subject subject = UserContext.get().getSubject();
        if (subject != null) {
            final UsernameToken token = new UsernameToken();
            final Iterator principals = subject.getPrincipals().iterator();
            if (principals.hasNext()) {
                token.Username = ((Principal) principals.next()).getName();
            }
            for (Object credential : subject.getPrivateCredentials()) {
                if (credential instanceof String) {
                    token.Password = (String) credential;
                    break;
                }
            }
            security.UsernameToken = token;
        }
        return security;
    }

    /**
     * The Localization header: the UserContext locale as a language tag.
     */
    public static Localization getSoapEnvelopeLocalization(ClientCallContext optionalClientCallContext) {
        final Localization localization = new Localization();
        localization.Locale = LocaleUtils.toXmlLanguageTag(UserContext.get().getLocale());
        return localization;
    }

    /**
     * The ApiContext header: type "JavaAPI", with the version ("cliver") and thread id ("ctid") of the call context.
     */
    public static ApiContext getSoapEnvelopeApiContext(ClientCallContext optionalClientCallContext) {
        final ApiContext context = new ApiContext();
        context.type = "JavaAPI";
        if (optionalClientCallContext != null) {
            final Object version = optionalClientCallContext.params.get("cliver");
            final Object threadId = optionalClientCallContext.params.get("ctid");
            context.version = (version instanceof Integer) ? (Integer) version : null;
            context.threadId = (threadId == null) ? null : threadId.toString();
        }
        return context;
    }
}
