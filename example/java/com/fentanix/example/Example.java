package com.fentanix.example;

import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.collection.DependentObjectListImpl;
import com.fentanix.apiimpl.core.BatchItemHandleImpl;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.DispatchEntries;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.FolderImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.Session;
import com.fentanix.apiimpl.util.IdGen;
import com.fentanix.apiimpl.util.SessionLocator;
import com.sun.security.auth.UserPrincipal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.Subject;

/**
 * Connects to an engine (such as the WsiHost stand-in) as a user, creates a folder and a document with content
 * filed in it, fetches the document back by Id and prints the folder's path, the document's Id and its content.
 * Arguments: URI, user, password, object store (defaults: http://localhost:8080/wsi/FNCEWS40MTOM/ alice secret OS1).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        final String uri = arg(args, 0, "http://localhost:8080/wsi/FNCEWS40MTOM/");
        final String user = arg(args, 1, "alice");
        final String password = arg(args, 2, "secret");
        final String storeName = arg(args, 3, "OS1");

        // Sign in: the user name is the Subject's first Principal, the password its first String credential
        final ConnectionImpl conn = new ConnectionImpl(uri);
        final Subject subject = new Subject();
        subject.getPrincipals().add(new UserPrincipal(user));
        subject.getPrivateCredentials().add(password);
        UserContext.get().pushSubject(subject);
        try {
            final Session session = SessionLocator.getSession(conn);
            final DomainImpl domain = (DomainImpl) DispatchEntries.fetchObject(conn, "Domain", null, null);
            final ObjectStoreImpl os = (ObjectStoreImpl) DispatchEntries.fetchObject(domain, "ObjectStore", storeName,
                    null);

            // A new folder under the root folder
            final EngineObjectImpl root = (EngineObjectImpl) DispatchEntries.FetchObject_28(os, "Folder", "/", null);
            final Folder folder = DispatchEntries.CreateSubFolder_65(root, "Example " + System.currentTimeMillis());
            session.executeChange((IndependentlyPersistableObjectImpl) folder, null, RefreshMode.REFRESH);

            // A new document whose one content element carries the text
            final Id docId = IdGen.createId();
            final DocumentImpl doc = (DocumentImpl) DispatchEntries.createObject(os, "Document", docId);
            doc.getProperties().putValue("DocumentTitle", "Hello");
            final ContentTransferImpl ct = (ContentTransferImpl) ObjectFactory.getInstance(
                    new DependentIdentity("ContentTransfer"), null, conn);
            final byte[] text = "Hello from the example".getBytes(StandardCharsets.UTF_8);
            DispatchEntries.SetCaptureSource_101(ct, new ByteArrayInputStream(text));
            ct.getProperties().putValue("ContentType", "text/plain");
            ct.getProperties().putValue("RetrievalName", "hello.txt");
            final DependentObjectListImpl elements = new DependentObjectListImpl();
            elements.add(ct);
            doc.getProperties().putValue("ContentElements", elements);

            // Save the document and its filing in the folder together
            final ReferentialContainmentRelationship rcr = DispatchEntries.File_63((EngineObjectImpl) folder, doc,
                    AutoUniqueName.AUTO_UNIQUE, "hello.txt", DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
            session.executeChanges(conn, RefreshMode.NO_REFRESH, new BatchItemHandleImpl[] {
                new BatchItemHandleImpl(doc, null),
                new BatchItemHandleImpl((IndependentlyPersistableObjectImpl) rcr, null) });

            // Fetch the document back by Id and read its content
            final DocumentImpl fetched = (DocumentImpl) DispatchEntries.fetchObject(os, "Document", docId, null);
            final String content;
            try (InputStream in = DispatchEntries.AccessContentStream_105(fetched, 0)) {
                content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }

            System.out.println("Folder:   " + ((FolderImpl) folder).get_PathName());
            System.out.println("Document: " + fetched.getObjectId());
            System.out.println("Content:  " + content);
        } finally {
            UserContext.get().popSubject();
        }
    }

    private static String arg(String[] args, int i, String defaultValue) {
        return (args.length > i) ? args[i] : defaultValue;
    }
}
