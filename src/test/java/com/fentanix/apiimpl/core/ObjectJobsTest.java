/*
 * Drives the client's public entry points end to end against the engine that EngineTestSupport
 * starts, through its os, conn, session and host fields. The tests cover fetching by path and by
 * Id, creating, renaming, moving and deleting folders, uploading content and reading it back in
 * blocks, and refusing a bad password. Each change is queued on an object and then sent by
 * Session.executeChange or executeChanges. Each result is checked by fetching the object again.
 * The authentication test pushes a second Subject onto UserContext and pops it in a finally block,
 * so the shared conn again runs as alice.
 */
package com.fentanix.apiimpl.core;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Delete;
import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.EngineTestSupport;
import com.fentanix.apiimpl.collection.DependentObjectListImpl;
import com.fentanix.apiimpl.util.IdGen;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** End to end: the client's entry points against the stand-in engine over MTOM. */
class ObjectJobsTest extends EngineTestSupport {

    /**
     * Passes only if the call throws EngineRuntimeException carrying exactly this code; a call
     * that returns normally or throws another type fails the test.
     */
    private static void assertCode(ExceptionCode code, Executable call) {
        assertEquals(code, assertThrows(EngineRuntimeException.class, call).getExceptionCode());
    }

    private FolderImpl folder(String path) {
        // No filter, so the engine's default properties come back; an absent path throws
        // E_OBJECT_NOT_FOUND, which the first test relies on.
        return (FolderImpl)DispatchEntries.FetchObject_28(os, "Folder", path, null);
    }

    @Test
    void fetchesByPathAndIdWithFilter() {
        PropertyFilter filter = new PropertyFilter();
        // The filter names only FolderName, so PathName missing from both results shows the filter
        // reached the engine for the fetch by path and for the fetch by Id.
        filter.addIncludeProperty(0, null, null, "FolderName", null);
        FolderImpl byPath = (FolderImpl)DispatchEntries.FetchObject_28(os, "Folder", "/", filter);
        Id id = byPath.getObjectId();
        // Uses the Id taken from the path fetch, so both fetches must land on the same root
        // folder.
        FolderImpl byId = (FolderImpl)DispatchEntries.fetchObject(os, "Folder", id, filter);
        for (FolderImpl f : new FolderImpl[] { byPath, byId }) {
            assertEquals("Root Folder", f.getProperties().getStringValue("FolderName"));
            assertFalse(f.getProperties().isPropertyPresent("PathName"));
        }
        // Made without a round trip; the getter fetches the missing property
        FolderImpl lazy = (FolderImpl)Factory.Folder.getInstance(os, null, id);
        assertEquals("/", lazy.get_PathName());
        assertCode(ExceptionCode.E_OBJECT_NOT_FOUND, () -> folder("/no such folder"));
    }

    @Test
    void createsChangesMovesAndDeletes() {
        FolderImpl root = folder("/");
        // A name containing a slash is refused when the subfolder is made, before anything is
        // queued for a save.
        assertCode(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, () -> DispatchEntries.CreateSubFolder_65(root, "x/y"));
        FolderImpl a = (FolderImpl)DispatchEntries.CreateSubFolder_65(root, "a");
        FolderImpl b = (FolderImpl)DispatchEntries.CreateSubFolder_65(root, "b");
        // One batch saves both new folders; REFRESH lets each take its PathName from the engine's
        // answer.
        session.executeChanges(conn, RefreshMode.REFRESH, new BatchItemHandleImpl[] {
            new BatchItemHandleImpl(a, null), new BatchItemHandleImpl(b, null) });
        assertEquals("/a", a.getProperties().getStringValue("PathName"));
        assertEquals("/b", b.getProperties().getStringValue("PathName"));

        a.set_FolderName("a2");
        // Even with NO_REFRESH and no copy returned, the save clears the dirty flag; the rename
        // changes the path, so "/a" no longer resolves.
        session.executeChange(a, null, RefreshMode.NO_REFRESH);
        assertFalse(a.getProperties().isDirty());
        assertEquals(a.getObjectId(), folder("/a2").getObjectId());
        assertCode(ExceptionCode.E_OBJECT_NOT_FOUND, () -> folder("/a"));

        // The move is only queued on a; the REFRESH save sends it and brings back the new path
        // under b.
        DispatchEntries.Move_68(a, b);
        session.executeChange(a, RefreshMode.REFRESH);
        assertEquals("/b/a2", a.getProperties().getStringValue("PathName"));
        assertEquals(a.getObjectId(), folder("/b/a2").getObjectId());

        // The Delete action goes out with the next save; the Id is still read from the local
        // object afterwards to prove the engine has lost it.
        a.addPendingAction(new Delete());
        session.executeChange(a, RefreshMode.NO_REFRESH);
        Id gone = a.getObjectId();
        assertCode(ExceptionCode.E_OBJECT_NOT_FOUND, () -> DispatchEntries.fetchObject(os, "Folder", gone, null));
    }

    @Test
    void uploadsContentAndReadsItBackInChunks() throws Exception {
        // 5000 bytes is 4 × 1024 + 904, so at 1 KB per block the content takes five blocks, the
        // last one short.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)(i * 31 + i / 7);
        Id docId = IdGen.createId();
        DocumentImpl doc = (DocumentImpl)DispatchEntries.createObject(os, "Document", docId);
        // A dependent ContentTransfer is made locally, given the bytes as its capture source and
        // set as the only content element before the document's first save.
        ContentTransferImpl up = (ContentTransferImpl)ObjectFactory.getInstance(
                new DependentIdentity("ContentTransfer"), null, conn);
        DispatchEntries.SetCaptureSource_101(up, new ByteArrayInputStream(data));
        DependentObjectListImpl elements = new DependentObjectListImpl();
        elements.add(up);
        doc.getProperties().putValue("ContentElements", elements);
        session.executeChange(doc, RefreshMode.NO_REFRESH);

        // ConnectionImpl has no setting of its own: its getParameter gives the client configuration's, set once per
        // JVM by ConfigValueLookup.init; this connection answers 1 KB blocks for itself
        ConnectionImpl small = new ConnectionImpl(host.getUri(false)) {
            public Object getParameter(ConfigurationParameter p) {
                return (p == ConfigurationParameter.CONTENT_GET_BLOCK_SIZE_KB) ? Integer.valueOf(1)
                        : super.getParameter(p);
            }
        };
        // The object store is fetched through the small connection, so the document fetched from
        // it and its content requests use the 1 KB block size.
        ObjectStoreImpl smallOs = (ObjectStoreImpl)DispatchEntries.fetchObject(small, "ObjectStore", "OS1", null);
        DocumentImpl fetched = (DocumentImpl)DispatchEntries.fetchObject(smallOs, "Document", docId, null);
        try (InputStream in = DispatchEntries.AccessContentStream_105(fetched, 0)) {
            // Only the first 1024-byte block is available at once, not the whole 5000 bytes;
            // readAllBytes then pulls the remaining blocks.
            assertEquals(1024, in.available());
            assertArrayEquals(data, in.readAllBytes());
        }
        // The first stream is in use: the element's own entry point gets a new one
        ContentTransferImpl ct = (ContentTransferImpl)fetched.get_ContentElements().get(0);
        try (InputStream in = DispatchEntries.AccessContentStream_104(ct)) {
            assertEquals(1024, in.available());
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    void wrongPasswordIsNotAuthenticated() {
        // connect pushes a Subject for the wrong password, and every call on c runs as that
        // Subject until it is popped.
        ConnectionImpl c = connect(host.getUri(false), "alice", "wrong");
        try {
            assertCode(ExceptionCode.E_NOT_AUTHENTICATED, () -> DispatchEntries.fetchObject(c, "Domain", null, null));
        } finally {
            // Popping in finally restores alice's Subject even when the assertion fails, so the
            // other tests are not left running as the bad login.
            UserContext.get().popSubject();
        }
        // alice's Subject, pushed by the base class, is on top again
        assertNotNull(DispatchEntries.fetchObject(conn, "Domain", null, null));
    }
}
