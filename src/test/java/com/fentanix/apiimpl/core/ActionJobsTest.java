/*
 * Runs engine calls from DispatchEntries against the host set up by EngineTestSupport and checks
 * each effect by fetching the object again, not by reading the local copy. The helpers create
 * objects with fresh ids, save them with a refresh, and read fetched properties, so every
 * assertion sees values that travelled to the engine and back.
 */
package com.fentanix.apiimpl.core;

import static com.fentanix.apiimpl.core.DispatchEntries.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.constants.*;
import com.fentanix.api.core.*;
import com.fentanix.api.exception.*;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.EngineTestSupport;
import com.fentanix.apiimpl.collection.DependentObjectListImpl;
import com.fentanix.apiimpl.meta.Util;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.IdGen;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Actions, publishing, add-on streams, class metadata, small reads and content validation through the WSI path to the stand-in engine, each shown by what a later fetch gives. */
class ActionJobsTest extends EngineTestSupport {

    /**
     * Creates an unsaved object with a newly generated id; the cast is unchecked, so a wrong T
     * fails only where the result is used.
     */
    private <T extends IndependentlyPersistableObjectImpl> T create(InstantiatingScope scope, String cls) {
        return (T)createObject(scope, cls, IdGen.createId());
    }

    /**
     * Saves with REFRESH, so the object then holds the values the engine returned, such as a saved
     * publish request's PublicationDocument.
     */
    private <T extends IndependentlyPersistableObjectImpl> T save(T o) {
        session.executeChange(o, null, RefreshMode.REFRESH);
        return o;
    }

    /**
     * The identity is passed as a string, so either an Id or a name such as "Memo" works.
     */
    private Properties fetch(String cls, Object identity) {
        return FetchObject_28(os, cls, identity.toString(), null).getProperties();
    }

    private static Properties item(List<?> list, int i) {
        return ((EngineObject)list.get(i)).getProperties();
    }

    /**
     * Both this and stream use the platform default charset, so the test text reads back
     * unchanged.
     */
    private static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes());
    }

    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    void actionsTakeEffectWithTheirArguments() {
        StorageAreaImpl area = save(create(os, "StorageArea"));
        AddOnImpl addOn = save(create(domain, "AddOn"));
        DocumentImpl doc = create(os, "Document");
        doc.getProperties().putValue("Owner", "bob"); // until alice takes ownership
        save(doc);
        // A new Id that is not saved anywhere; it only has to come back as ApplyStateID.
        Id template = IdGen.createId();
        // The document is already saved; these six actions are followed by a single save, and the
        // fetch below shows each one's result.
        ChangeClass_15(doc, "PublishTemplate");
        ChangeState_77(doc, LifecycleChangeFlags.PROMOTE);
        ApplySecurityTemplate_135(doc, template);
        RaiseEvent_139(doc, create(os, "CustomEvent"));
        MoveContent_116(doc, area);
        TakeFederatedOwnership_169(doc);
        save(doc);
        // The add-on is installed on the object store and saved with it; the check reads
        // InstalledAddOns from a fresh fetch of OS1 and expects a list holding only that add-on's
        // id.
        InstallAddOn_141(os, addOn);
        save(os);

        IndependentObject fetched = fetchObject(os, "Document", doc.getObjectId(), null);
        Properties p = fetched.getProperties();
        assertEquals("PublishTemplate", fetched.getClassName());
        assertEquals(1, p.getInteger32Value("LifecycleState"));
        assertEquals(template, p.getIdValue("ApplyStateID"));
        assertEquals("CustomEvent", p.getStringValue("LastRaisedEvent"));
        assertEquals(area.get_Id(), ((StorageAreaImpl)p.getEngineObjectValue("StorageArea")).get_Id());
        assertEquals("alice", p.getStringValue("Owner"));
        EngineObjectImpl store = (EngineObjectImpl)fetchObject(domain, "ObjectStore", "OS1", null);
        assertEquals(List.of(addOn.get_Id()), store.getPropertiesImpl().find("InstalledAddOns").getObjectValue());
    }

    @Test
    void publishAndRepublishCarryTheirOptions() {
        DocumentImpl doc = save(create(os, "Document"));
        PublishTemplateImpl template = save(create(os, "PublishTemplate"));
        // The refreshed request carries both the "pdf" option and its PublicationDocument, which
        // Republish then targets with "tiff".
        PublishRequestImpl request = save((PublishRequestImpl)Publish_160(doc, template, "pdf"));
        assertEquals("pdf", fetch("PublishRequest", request.getObjectId()).getStringValue("ApplyDefinition"));
        DocumentImpl pub = (DocumentImpl)request.getProperties().getEngineObjectValue("PublicationDocument");
        PublishRequestImpl again = save((PublishRequestImpl)Republish_161(doc, pub, "tiff"));
        Properties saved = fetch("PublishRequest", again.getObjectId());
        assertEquals("tiff", saved.getStringValue("ApplyDefinition"));
        DocumentImpl republished = (DocumentImpl)saved.getEngineObjectValue("PublicationDocument");
        assertEquals(pub.getObjectId(), republished.getObjectId());

        // The source document is not a publication, while the one produced by publishing counts as
        // a dependent publication.
        assertEquals(PublicationStatus.DOCUMENT_IS_NOT_PUBLICATION, GetPublicationStatus_162(doc));
        assertEquals(PublicationStatus.DOCUMENT_IS_DEPENDENT_PUBLICATION, GetPublicationStatus_162(pub));
    }

    @Test
    void addOnStreamsAreSavedAndReadBack() throws Exception {
        AddOnImpl addOn = create(domain, "AddOn");
        SetImportDataStream_171(addOn, stream("data"));
        SetPreImportScriptStream_167(addOn, stream("pre"));
        SetPostImportScriptStream_168(addOn, stream("post"));
        save(addOn);
        AddOnImpl fetched = (AddOnImpl)fetchObject(domain, "AddOn", addOn.get_Id().toString(), null);
        // Reading each stream twice shows that every access gives a stream from the start, not one
        // already consumed.
        for (int i = 0; i < 2; i++) {
            assertEquals("data", read(AccessImportDataStream_172(fetched)));
            assertEquals("pre", read(AccessPreImportScriptStream_164(fetched)));
            assertEquals("post", read(AccessPostImportScriptStream_165(fetched)));
        }
    }

    @Test
    void subclassesCopyPropertyDefinitionsAndClassDescriptionsAnswerIsOfClass() {
        // Index 6 is "Object", the stored object property that item(pds, 6) refers to below;
        // reordering this array breaks those lookups.
        String[] kinds = { "Binary", "Boolean", "DateTime", "Float64", "Id", "Integer32", "Object", "String" };
        ClassDefinitionImpl invoice = CreateSubclass_21((ClassDefinitionImpl)FetchObject_28(os, "ClassDefinition",
                "Document", null));
        invoice.getProperties().putValue("SymbolicName", "Invoice");
        DependentObjectList pds = invoice.getProperties().get("PropertyDefinitions").getDependentObjectListValue();
        for (String kind : kinds) {
            // Each template is saved first, then made into a property definition and appended, so
            // the list follows the order of kinds.
            pds.add(CreateClassProperty_22(save(create(os, "PropertyTemplate" + kind))));
        }
        // A system-owned stored object property: its RequiredClassId is made changeable in a subclass
        Properties object = item(pds, 6);
        object.putValue("IsSystemOwned", true);
        object.putValue("PersistenceType", PropertyPersistence.OWN_COLUMN);
        object.putValue("RequiredClassId", "Document");
        save(invoice);
        // Memo subclasses Invoice and gets its definitions in the same order, so index 6 is again
        // the object property, now given "Folder".
        ClassDefinitionImpl memo = CreateSubclass_21((ClassDefinitionImpl)FetchObject_28(os, "ClassDefinition",
                "Invoice", null));
        memo.getProperties().putValue("SymbolicName", "Memo");
        item(memo.getProperties().get("PropertyDefinitions").getDependentObjectListValue(), 6)
                .putValue("RequiredClassId", "Folder");
        save(memo);
        List<?> copied = fetch("ClassDefinition", "Memo").get("PropertyDefinitions").getDependentObjectListValue();
        // Count and per-index class names show the copy keeps order and pairs each
        // PropertyDefinition kind with the matching PropertyTemplate kind.
        assertEquals(kinds.length, copied.size());
        for (int i = 0; i < kinds.length; i++) {
            assertEquals("PropertyDefinition" + kinds[i], ((EngineObject)copied.get(i)).getClassName());
            assertEquals("PropertyTemplate" + kinds[i],
                    item(copied, i).getEngineObjectValue("PropertyTemplate").getClassName());
        }
        assertEquals("Folder", item(copied, 6).getStringValue("RequiredClassId"));

        // With the metadata cache and without it
        String documentId = fetch("ClassDescription", "Document").getIdValue("Id").toString();
        for (String enabled : new String[] { "true", "false" }) {
            // Clearing the config cache makes the new setting take effect; the finally clears the
            // property and the cache again so later tests run with the default.
            System.setProperty(Util.CMC_ENABLED, enabled);
            ConfigValueLookup.clearCache();
            try {
                EngineObject memoClass = FetchObject_28(os, "ClassDescription", "Memo", null);
                assertTrue(DescribedIsOfClass_29(memoClass, "document"));
                assertTrue(DescribedIsOfClass_29(memoClass, documentId));
                assertFalse(DescribedIsOfClass_29(memoClass, "Folder"));
            } finally {
                System.clearProperty(Util.CMC_ENABLED);
                ConfigValueLookup.clearCache();
            }
        }
    }

    @Test
    void choiceValuesAccessAllowedAndUnsupportedCalls() {
        CustomObjectImpl holder = create(os, "CustomObject");
        DependentObjectListImpl choices = new DependentObjectListImpl();
        // An integer and a string choice, and one without its type
        Object[][] values = { { ChoiceType.INTEGER, "ChoiceIntegerValue", 7 },
            { ChoiceType.STRING, "ChoiceStringValue", "seven" }, { null, "ChoiceIntegerValue", 8 } };
        for (Object[] v : values) {
            // Each Choice is a dependent object built locally; the third has no ChoiceType, yet
            // getValue_39 must still give 8.
            EngineObjectImpl choice = ObjectFactory.getInstance(new DependentIdentity("Choice"), null, conn);
            choice.getProperties().putValue("ChoiceType", v[0]);
            choice.getProperties().putValue((String)v[1], v[2]);
            choices.add(choice);
        }
        holder.getProperties().putValue("Choices", choices);
        save(holder);
        List<?> fetched = fetch("CustomObject", holder.getObjectId()).get("Choices").getDependentObjectListValue();
        for (int i = 0; i < values.length; i++) {
            // Expected values are 7, "seven" and 8, in the order the choices were added.
            assertEquals(values[i][2], getValue_39((EngineObject)fetched.get(i)));
        }
        // The caller has full control of what it created
        Id id = holder.getObjectId();
        // The access mask is asked of an object freshly fetched by its id.
        assertEquals(998903, GetAccessAllowed_154((EngineObjectImpl)getObject(os, "CustomObject", id)));

        // The setter on a fetched choice and setEnableOnCreate must each fail on their own with
        // E_NOT_SUPPORTED.
        for (Executable call : new Executable[] { () -> setValue_39((EngineObject)fetched.get(0), 9),
            () -> setEnableOnCreate_144(holder, true) }) {
            assertEquals(ExceptionCode.E_NOT_SUPPORTED,
                    assertThrows(EngineRuntimeException.class, call).getExceptionCode());
        }
    }

    @Test
    void contentIsValidatedByTheEngine() {
        StorageAreaImpl area = save(create(os, "StorageArea"));
        DocumentImpl doc = create(os, "Document");
        // The document's only content element is a ContentTransfer whose capture source is a
        // stream.
        EngineObjectImpl ct = ObjectFactory.getInstance(new DependentIdentity("ContentTransfer"), null, conn);
        SetCaptureSource_101(ct, stream("text"));
        doc.getProperties().putValue("ContentElements", new DependentObjectListImpl(List.of(ct)));
        save(doc);
        // Index 0 is that single element and validates; index 1 is past the end of the list and
        // fails with CONTENT_GC_CANNOT_FIND_INDEX_NUMBER.
        ValidateContent_170(area, doc, 0);
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
                () -> ValidateContent_170(area, doc, 1));
        assertEquals(ExceptionCode.CONTENT_GC_CANNOT_FIND_INDEX_NUMBER, e.getExceptionCode());
    }
}
