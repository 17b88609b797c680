/*
 * Runs batch and lazy fetches, versioning, locking, filing and annotation against the engine from
 * EngineTestSupport. Nearly every step follows one pattern: queue an action with a DispatchEntries
 * call, send it with save (one change, REFRESH), then fetch the object again so assertions read
 * the engine's state, not the local copy. The helpers value, version and idOf read property values
 * from those fetched copies. Errors are checked by exception code through fails: some are thrown
 * by the entry point itself, before any save, and others by a later fetch.
 */
package com.fentanix.apiimpl.core;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.EngineTestSupport;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.DependentObjectListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertySetPaging;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.util.IdGen;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Batch and lazy fetch, versioning, locking, filing and annotations through the stand-in engine. */
class VersioningJobsTest extends EngineTestSupport {

    /**
     * Sends one change with REFRESH and hands back the same object, cast unchecked to whatever
     * type the caller assigns it to.
     */
    private <T extends IndependentlyPersistableObjectImpl> T save(Object o) {
        session.executeChange((T)o, RefreshMode.REFRESH);
        return (T)o;
    }

    private FolderImpl folder(Object parent, String name) {
        // A null parent means the root folder, fetched by path "/"; the subfolder is saved at
        // once, so its Id and path are known to the caller.
        return save(DispatchEntries.CreateSubFolder_65(parent != null ? (FolderImpl)parent
                : (FolderImpl)DispatchEntries.FetchObject_28(os, "Folder", "/", null), name));
    }

    private DocumentImpl document() {
        // A new document with a fresh Id, not yet saved.
        return (DocumentImpl)DispatchEntries.createObject(os, "Document", IdGen.createId());
    }

    /** The object as a later fetch shows it. */
    private <T> T fetch(IndependentObjectImpl o) {
        // Fetches by the object's class name and Id with no filter, so the result shows what the
        // engine stored.
        return (T)DispatchEntries.fetchObject(os, o.getClassName(), o.getObjectId(), null);
    }

    private static Object value(EngineObject o, String name) {
        return ((PropertyImpl)o.getProperties().get(name)).getObjectValue();
    }

    private static String version(EngineObject d) {
        // With MajorVersionNumber 2, MinorVersionNumber 0 and VersionStatus 1 this gives "2.0 1".
        return value(d, "MajorVersionNumber") + "." + value(d, "MinorVersionNumber") + " " + value(d, "VersionStatus");
    }

    private static Id idOf(EngineObject o, String name) {
        // Reads an object-valued property and gives the Id of the object it points to.
        return ((IndependentObjectImpl)o.getProperties().getEngineObjectValue(name)).getObjectId();
    }

    private static void fails(ExceptionCode code, Executable call) {
        assertEquals(code, assertThrows(EngineRuntimeException.class, call).getExceptionCode());
    }

    private BatchItemHandleImpl item(Id id, String... names) {
        // No names gives a null filter; otherwise the default filter limited to those names. The
        // folder carries only its Id until session.getObjects fills it.
        return new BatchItemHandleImpl((FolderImpl)DispatchEntries.getObject(os, "Folder", id),
                names.length == 0 ? null : Session.getDefaultFilter(names));
    }

    @Test
    void batchFetchAndLazyPropertyFetch() {
        FolderImpl parent = folder(null, "P");
        FolderImpl a = folder(parent, "A");
        folder(parent, "B");

        // One batch: the found objects take their properties, the missing one its error
        BatchItemHandleImpl[] batch = { item(a.getObjectId(), "FolderName"), item(parent.getObjectId()),
            item(IdGen.createId()) };
        // One call fetches all three handles; the Id that matches nothing sets only its own
        // handle's exception, and the other two still get their properties.
        session.getObjects(conn, batch);
        assertEquals("A", value(batch[0].getObject(), "FolderName"));
        assertEquals("/P", value(batch[1].getObject(), "PathName"));
        assertEquals(ExceptionCode.E_OBJECT_NOT_FOUND, batch[2].getException().getExceptionCode());

        // The set-valued property comes unevaluated and is fetched on first read
        PropertyImpl sub = (PropertyImpl)batch[1].getObject().getProperties().get("SubFolders");
        assertEquals(PropertyState.UNEVALUATED, sub.getState());
        UnevaluatedPropertyValue lazy = (UnevaluatedPropertyValue)sub.getInstanceValue();
        // Reading the value fetches the set: P has the two subfolders A and B made above.
        assertEquals(2, ((AbstractEngineSet)sub.getObjectValue()).getList().size());

        // A page at a time: the continuation fetches the rest
        AbstractEngineSet first = (AbstractEngineSet)session.getProperty(conn, lazy, null, null, 1).getInstanceValue();
        AbstractEngineSet rest = ((PropertySetPaging)first.getPaging()).nextPage();
        assertEquals(1, first.getList().size());
        assertEquals(1, rest.getList().size());
        assertNotEquals(first.getList().get(0).toString(), rest.getList().get(0).toString());
    }

    @Test
    void versioning() {
        DocumentImpl doc = fetch(save(document()));
        assertTrue(DispatchEntries.IsCurrent_34(doc));
        doc.getProperties().putValue("DocumentTitle", "changed");
        // IsCurrent_34 is false once a property has been changed locally and not yet saved.
        assertFalse(DispatchEntries.IsCurrent_34(doc));

        // Checkout makes a reservation; cancelling it deletes it, and then there is none to cancel
        DispatchEntries.Checkout_16(doc, ReservationType.EXCLUSIVE, null, null, null);
        // The checkout is saved on doc, doc is fetched again, and cancelling on that copy gives
        // the reservation with a delete queued; saving it removes the reservation.
        DocumentImpl res = save(DispatchEntries.CancelCheckout_73(fetch(save(doc))));
        fails(ExceptionCode.E_OBJECT_NOT_FOUND, () -> fetch(res));
        DocumentImpl unreserved = fetch(doc);
        assertEquals(Boolean.FALSE, value(unreserved, "IsReserved"));
        // The call itself throws API_NOT_A_RESERVATION, since the fetched copy has no reservation
        // to cancel.
        fails(ExceptionCode.API_NOT_A_RESERVATION, () -> DispatchEntries.CancelCheckout_73(unreserved));

        // Checkout with the reservation's Id and properties; checkin makes it the current version
        Id resId = IdGen.createId();
        PropertiesImpl props = new PropertiesImpl();
        props.putValue("DocumentTitle", "draft");
        // The given Id and properties go to the new reservation, so it can be fetched by resId and
        // has the title "draft".
        DispatchEntries.Checkout_16(unreserved, ReservationType.COLLABORATIVE, resId, null, props);
        assertEquals(resId, idOf(fetch(save(unreserved)), "Reservation"));
        DocumentImpl draft = (DocumentImpl)DispatchEntries.fetchObject(os, "Document", resId, null);
        assertEquals("draft", value(draft, "DocumentTitle"));
        // Checking in as a major version makes the reservation 2.0 and current, and the first
        // version stops being current.
        DispatchEntries.Checkin_106(draft, null, CheckinType.MAJOR_VERSION);
        draft = fetch(save(draft));
        assertEquals(Boolean.TRUE, value(draft, "IsCurrentVersion"));
        assertEquals("2.0 1", version(draft));
        assertEquals(Boolean.FALSE, value(fetch(doc), "IsCurrentVersion"));

        // Demote to 1.1 (minor), promote to 2.0 (released), freeze
        DispatchEntries.DemoteVersion_134(draft);
        // Each change here is saved and the object fetched again before version reads it, so the
        // string shows the engine's numbers.
        assertEquals("1.1 2", version(draft = fetch(save(draft))));
        DispatchEntries.PromoteVersion_133(draft);
        assertEquals("2.0 1", version(draft = fetch(save(draft))));
        DispatchEntries.Freeze_18(draft);
        assertEquals(Boolean.TRUE, value(fetch(save(draft)), "IsFrozenVersion"));
    }

    @Test
    void locking() {
        DocumentImpl doc = save(document());
        // Queues a lock with a 60 second timeout and owner bob; it is sent by the save in the next
        // line.
        DispatchEntries.Lock_119(doc, 60, "bob");
        DocumentImpl locked = fetch(save(doc));
        assertEquals("bob 60", value(locked, "LockOwner") + " " + value(locked, "LockTimeout"));
        assertTrue(DispatchEntries.IsLocked_122(locked));
        // Changes only the timeout to 120; the owner stays.
        DispatchEntries.UpdateLock_121(locked, 120);
        assertEquals(120, value(fetch(save(locked)), "LockTimeout"));
        // Unlock clears the owner, so LockOwner reads null and IsLocked_122 gives false.
        DispatchEntries.Unlock_120(locked);
        DocumentImpl unlocked = fetch(save(locked));
        assertNull(value(unlocked, "LockOwner"));
        assertFalse(DispatchEntries.IsLocked_122(unlocked));

        // A property fetched lazily before the save keeps the pending lock
        FolderImpl lazy = (FolderImpl) Factory.Folder.getInstance(os, null, folder(null, "LZ").getObjectId());
        DispatchEntries.Lock_119(lazy, 60, null);
        // Reading PathName fetches it from the engine; the pending Lock must still be on the
        // object afterwards, as the next assertion checks.
        assertEquals("/LZ", lazy.get_PathName());
        assertTrue(DispatchEntries.IsLocked_122(fetch(save(lazy))));

        // Fetch and lock in one: by path, and by Id; a version series can't be locked
        FolderImpl f = folder(null, "LF");
        // Returns the folder found at "/LF" with a lock for carol pending; only the save applies
        // it.
        save(DispatchEntries.FetchAndLockObject_123(os, "Folder", "/LF", 30, "carol", null));
        assertEquals("carol", value(fetch(f), "LockOwner"));
        // The same by Id, with a null owner; the document is locked all the same.
        save(DispatchEntries.fetchAndLockObject(os, "Document", doc.getObjectId(), 30, null, null));
        assertTrue(DispatchEntries.IsLocked_122(fetch(doc)));
        // The unlocked copy fetched above carries the document's VersionSeries, which the engine
        // refuses to lock.
        Id series = idOf(unlocked, "VersionSeries");
        fails(ExceptionCode.E_OBJECT_NOT_LOCKABLE,
                () -> DispatchEntries.fetchAndLockObject(os, "VersionSeries", series, 30, null, null));
    }

    @Test
    void filing() {
        FolderImpl f = folder(null, "F");
        DocumentImpl doc = save(document());
        // Filing returns the containment relationship with its creation pending; the save creates
        // it, and the returned object is fetched to check it.
        IndependentlyPersistableObjectImpl rcr = save(DispatchEntries.File_63(f, doc, AutoUniqueName.NOT_AUTO_UNIQUE,
                "a.txt", null));
        EngineObjectImpl filed = fetch(rcr);
        assertEquals("DynamicReferentialContainmentRelationship", filed.getClassName());
        assertEquals(doc.getObjectId(), idOf(filed, "Head"));
        assertEquals(f.getObjectId(), idOf(filed, "Tail"));
        assertEquals("a.txt", value(filed, "ContainmentName"));

        // Unfile by containee, then (filed again) by containment name; then neither finds one
        save(DispatchEntries.Unfile_64(f, doc));
        fails(ExceptionCode.E_OBJECT_NOT_FOUND, () -> fetch(rcr));
        // A second unfile of the same document fails in the call itself with
        // API_NOT_FILED_IN_FOLDER.
        fails(ExceptionCode.API_NOT_FILED_IN_FOLDER, () -> DispatchEntries.Unfile_64(f, doc));
        // A null AutoUniqueName still files the document, now reachable by the path "/F/b.txt".
        save(DispatchEntries.File_63(f, doc, null, "b.txt", null));
        assertEquals(doc.getObjectId(), ((DocumentImpl)DispatchEntries.FetchObject_28(os, "Document", "/F/b.txt",
                null)).getObjectId());
        // Unfiling by containment name removes the same kind of relationship, so the path stops
        // resolving.
        save(DispatchEntries.Unfile(f, "b.txt"));
        fails(ExceptionCode.E_OBJECT_NOT_FOUND, () -> DispatchEntries.FetchObject_28(os, "Document", "/F/b.txt", null));
        fails(ExceptionCode.API_NOT_FILED_IN_FOLDER, () -> DispatchEntries.Unfile(f, "b.txt"));
    }

    @Test
    void annotation() {
        DocumentImpl doc = document();
        // A one-byte content element gives the document an element 0 for the annotation to point
        // at.
        ContentTransferImpl ct = (ContentTransferImpl)ObjectFactory.getInstance(
                new DependentIdentity("ContentTransfer"), null, conn);
        DispatchEntries.SetCaptureSource_101(ct, new ByteArrayInputStream(new byte[] { 1 }));
        DependentObjectListImpl elements = new DependentObjectListImpl();
        elements.add(ct);
        doc.getProperties().putValue("ContentElements", elements);
        save(doc);

        // Annotates content element 0 with class Annotation; saved, then fetched to read its links
        // back.
        EngineObjectImpl seen = fetch(save(DispatchEntries.CreateAnnotation_80(doc, 0, "Annotation")));
        assertEquals(doc.getObjectId(), idOf(seen, "AnnotatedObject"));
        assertEquals(0, value(seen, "AnnotatedContentElement"));
        // The document's Annotations set now holds this one annotation.
        assertEquals(1, ((AbstractEngineSet)value(fetch(doc), "Annotations")).getList().size());
    }
}
