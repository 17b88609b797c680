/*
 * Checks the client object model with no engine round trip: which implementation class the factory
 * picks, which properties count as modified, and how pending actions are sent and then cleared by
 * a save. Folders are built on the object store OS and an Id, as the deserializer would build
 * them. Saves go through SavingSession, which keeps the ExecuteChangesRequest it is handed and
 * returns whatever response a test stored in it. That response starts null, which the NO_REFRESH
 * save accepts, and the REFRESH save is given a fetched-looking folder to take back.
 */
package com.fentanix.apiimpl.core;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.Lock;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.transport.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ObjectModelTest {
    private static final ConnectionImpl CONN = new ConnectionImpl("http://localhost:1/wsi");
    private static final Id ID = new Id("{11111111-1111-1111-1111-111111111111}");
    private static final ObjectStoreImpl OS = (ObjectStoreImpl)ObjectFactory.getInstance(CONN, "ObjectStore", null,
            "OS1", null);

    /** A session whose engine answers a save with the given response, keeping the request. */
    private static class SavingSession extends Session {
        /**
         * The last request given to executeChanges, read by the test to see which actions and
         * properties were sent.
         */
        ExecuteChangesRequest request;
        /**
         * Returned as is; null until a test sets it, which is enough for a NO_REFRESH save.
         */
        ExecuteChangesResponse response;

        /**
         * The other engine calls are never reached by these tests and answer null.
         */
        public GetObjectResponse getObjects(ConnectionImpl c, GetObjectRequest r, ClientCallContext x) { return null; }
        public GetContentResponse getContent(ConnectionImpl c, GetContentRequest r, Long l, ClientCallContext x) {
            return null;
        }
        public ExecuteChangesResponse executeChanges(ConnectionImpl c, ExecuteChangesRequest r, ArrayList u,
                ClientCallContext x) {
            request = r;
            return response;
        }
        public SearchResponse executeSearch(ConnectionImpl c, SearchRequest r, ClientCallContext x) { return null; }
        public MetadataSearchResponse getSearchMetadata(ConnectionImpl c, MetadataSearchRequest r,
                ClientCallContext x) {
            return null;
        }
    }

    /** A folder as the deserializer builds a fetched one: properties put, then marked clean. */
    private static FolderImpl fetchedFolder() {
        // Built straight from the repository identity with no superclass list; the class Folder
        // alone picks FolderImpl.
        FolderImpl f = (FolderImpl)ObjectInstantiator.OBJECT_STORE_ID.getInstance(null, OS, "Folder", null, ID);
        f.getPropertiesImpl().putValue("FolderName", "a");
        f.getPropertiesImpl().putValue("PathName", "/a");
        // Marking clean last means the two puts above are not counted as changes, as with an
        // object that was just fetched.
        f.getPropertiesImpl().setDirty(false);
        return f;
    }

    @Test
    void factoryBuildsKnownClassAndUnknownSubclassAndRefusesUnknownClass() {
        assertInstanceOf(FolderImpl.class, DispatchEntries.getObject(OS, "Folder", ID));
        // MyFolder is not a known class, so the superclass names are tried in order: MyBase is
        // unknown and Folder gives FolderImpl, while the object keeps the name MyFolder.
        EngineObjectImpl mine = ObjectInstantiator.OBJECT_STORE_ID.getInstance(null, OS, "MyFolder",
                new String[] { "MyBase", "Folder" }, ID);
        assertInstanceOf(FolderImpl.class, mine);
        assertEquals("MyFolder", mine.getClassName());
        // No name in either the class or its superclass list is known, so the factory throws
        // API_UNSUPPORTED_API_CLASS instead of picking a base type.
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> ObjectFactory
                .getInstance(new RepositoryIdentity("Nothing", null, "x"), new String[] { "NoBase" }, CONN));
        assertEquals(ExceptionCode.API_UNSUPPORTED_API_CLASS, e.getExceptionCode());
    }

    @Test
    void onlyChangedPropertiesAreModified() {
        FolderImpl f = fetchedFolder();
        assertFalse(f.getProperties().isDirty());
        assertEquals(0, f.getModifiedProperties().length);
        f.set_FolderName("b");
        assertTrue(f.getProperties().isDirty());
        // Only the one property set since the clean mark is reported; PathName, put before
        // setDirty(false), is not.
        assertEquals(1, f.getModifiedProperties().length);
        assertEquals("FolderName", f.getModifiedProperties()[0].getPropertyName());
        assertEquals("b", f.getModifiedProperties()[0].getObjectValue());
    }

    @Test
    void pendingActionsAccumulateAndAreSentAndClearedOnSave() {
        // createObject queues Create first, and Lock_119 adds Lock after it; the sent request
        // keeps this order.
        FolderImpl f = (FolderImpl)DispatchEntries.createObject(OS, "Folder", ID);
        DispatchEntries.Lock_119(f, 60, "me");
        f.set_FolderName("n");
        assertTrue(f.isNew());
        assertInstanceOf(Create.class, f.getPendingActions()[0]);
        assertInstanceOf(Lock.class, f.getPendingActions()[1]);
        SavingSession s = new SavingSession();
        // With NO_REFRESH and a null response the save still clears the pending actions, the new
        // flag and the dirty flag.
        s.executeChange(f, RefreshMode.NO_REFRESH);
        // batch[0] is the request for f, the only object in this save.
        ChangeRequest sent = s.request.batch[0];
        assertArrayEquals(new Object[] { Create.class, Lock.class },
                Arrays.stream(sent.actions).map(Object::getClass).toArray());
        assertEquals("FolderName", sent.modifiedProperties[0].getPropertyName());
        assertEquals(0, f.getPendingActions().length);
        assertFalse(f.isNew());
        assertFalse(f.getProperties().isDirty());

        // A refreshing save: the object takes the engine's copy and has nothing left to send
        DispatchEntries.Lock_119(f, 60, "me");
        // With REFRESH the object takes its properties from the folder in the response, so the
        // Lock queued above is not left pending and no property is dirty.
        s.response = new ExecuteChangesResponse(new ChangeResponse[] { new ChangeResponse("0", fetchedFolder()) });
        s.executeChange(f, RefreshMode.REFRESH);
        assertEquals(0, f.getPendingActions().length);
        assertFalse(f.getProperties().isDirty());
    }
}
