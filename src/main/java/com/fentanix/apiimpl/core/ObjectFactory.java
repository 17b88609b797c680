/*
 * Maps class identities to the Impl classes that represent them, and builds object references and
 * instances from that map. Registration happens once, in the static block, with keys lower-cased
 * in the English locale. implClass looks up the class identity first and then each superclass in
 * turn. Every instance method goes through getInstance, which instantiates reflectively and then
 * calls init. createInstance adds a Create pending action on top, and getSuperClassesFromCMC
 * supplies superclasses for classes missing from the map so that a later getInstance can resolve
 * them.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.meta.ClientMetadataCache;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Makes object references and the Impl object for a class identity. A class the API knows (by name, in any case)
 * gets its own Impl class; another class gets the Impl class of the first known one of its superclasses (closest
 * first); if there is none, API_UNSUPPORTED_API_CLASS.
 */
public class ObjectFactory {
    /**
     * Maps a lower-cased class identity to its Impl class; it is filled only by the static block
     * and read by implClass.
     */
    private static final Map IMPLS = new HashMap();

    static {
        // Example: an unlisted class whose superclasses include "Document" still resolves to
        // DocumentImpl.
        reg(DomainImpl.class, "Domain");
        reg(ObjectStoreImpl.class, "ObjectStore");
        reg(FolderImpl.class, "Folder");
        reg(DocumentImpl.class, "Document");
        reg(PublishTemplateImpl.class, "PublishTemplate");
        reg(StoredSearchImpl.class, "StoredSearch");
        reg(AnnotationImpl.class, "Annotation");
        reg(CustomObjectImpl.class, "CustomObject");
        reg(VersionSeriesImpl.class, "VersionSeries");
        reg(ReferentialContainmentRelationshipImpl.class, "ReferentialContainmentRelationship");
        // Two identities can share one Impl class, so the dynamic relationship class is handled
        // exactly like the plain one.
        reg(ReferentialContainmentRelationshipImpl.class, "DynamicReferentialContainmentRelationship");
        reg(ContentTransferImpl.class, "ContentTransfer");
        reg(ClassDefinitionImpl.class, "ClassDefinition");
        reg(ClassDescriptionImpl.class, "ClassDescription");
        // ClassDescription is registered by name and also by its GUID text, braces included; a
        // bare GUID without braces would not match this key.
        reg(ClassDescriptionImpl.class, GuidConstants.Class_ClassDescription.toString());
        reg(ChoiceImpl.class, "Choice");
        reg(AddOnImpl.class, "AddOn");
        reg(PublishRequestImpl.class, "PublishRequest");
        reg(StorageAreaImpl.class, "StorageArea");
        reg(CustomEventImpl.class, "CustomEvent");
        reg(PropertyDefinitionBinaryImpl.class, "PropertyDefinitionBinary");
        reg(PropertyDefinitionBooleanImpl.class, "PropertyDefinitionBoolean");
        reg(PropertyDefinitionDateTimeImpl.class, "PropertyDefinitionDateTime");
        reg(PropertyDefinitionFloat64Impl.class, "PropertyDefinitionFloat64");
        reg(PropertyDefinitionIdImpl.class, "PropertyDefinitionId");
        reg(PropertyDefinitionInteger32Impl.class, "PropertyDefinitionInteger32");
        reg(PropertyDefinitionObjectImpl.class, "PropertyDefinitionObject");
        reg(PropertyDefinitionStringImpl.class, "PropertyDefinitionString");
        reg(PropertyTemplateBinaryImpl.class, "PropertyTemplateBinary");
        reg(PropertyTemplateBooleanImpl.class, "PropertyTemplateBoolean");
        reg(PropertyTemplateDateTimeImpl.class, "PropertyTemplateDateTime");
        reg(PropertyTemplateFloat64Impl.class, "PropertyTemplateFloat64");
        reg(PropertyTemplateIdImpl.class, "PropertyTemplateId");
        reg(PropertyTemplateInteger32Impl.class, "PropertyTemplateInteger32");
        reg(PropertyTemplateObjectImpl.class, "PropertyTemplateObject");
        reg(PropertyTemplateStringImpl.class, "PropertyTemplateString");
    }

    private ObjectFactory() {}

    private static void reg(Class impl, String classIdentity) {
        // Using the English locale keeps lower-casing independent of the default locale, as with
        // the Turkish dotted i.
        IMPLS.put(classIdentity.toLowerCase(Locale.ENGLISH), impl);
    }

    /** The Impl class for the class identity or the first known superclass, or null. */
    static Class implClass(String classIdentity, String[] superClasses) {
        // A null identity or null superclass entry is skipped rather than treated as an error. The
        // loop stops at the first hit, so the closest known superclass wins. Example: "MyDoc" with
        // superclasses {"MyBase", "Document"} gives DocumentImpl.
        Class c = classIdentity == null ? null : (Class)IMPLS.get(classIdentity.toLowerCase(Locale.ENGLISH));
        for (int i = 0; c == null && superClasses != null && i < superClasses.length; i++)
            c = superClasses[i] == null ? null : (Class)IMPLS.get(superClasses[i].toLowerCase(Locale.ENGLISH));
        return c;
    }

    public static GlobalIdentity getGlobalReference(String classIdentity, Id objectId) {
        return new GlobalIdentity(classIdentity, objectId == null ? null : objectId.toString());
    }

    public static GlobalIdentity getGlobalReference(String classIdentity, String objectIdentity) {
        return new GlobalIdentity(classIdentity, objectIdentity);
    }

    public static ObjectReferenceBase getRepositoryReference(String classIdentity, GlobalIdentity objectStore,
            Id objectId) {
        return new RepositoryIdentity(classIdentity, objectStore, objectId == null ? null : objectId.toString());
    }

    public static ObjectReferenceBase getRepositoryReference(String classIdentity, GlobalIdentity objectStore,
            String objectIdentity) {
        return new RepositoryIdentity(classIdentity, objectStore, objectIdentity);
    }

    /** An instance of the object, without a round trip. */
    public static EngineObjectImpl getInstance(ObjectReferenceBase reference, String[] superClasses,
            Connection connection) {
        // The lookup comes before anything is built, so an unknown class fails with its own
        // identity in the exception.
        Class c = implClass(reference.getClassIdentity(), superClasses);
        if (c == null)
            throw new EngineRuntimeException(ExceptionCode.API_UNSUPPORTED_API_CLASS, reference.getClassIdentity());
        EngineObjectImpl obj;
        try {
            // Every registered Impl class needs a no-argument constructor; any reflective failure
            // is wrapped as E_UNEXPECTED_EXCEPTION.
            obj = (EngineObjectImpl)c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        // init has to follow construction: it sets class name, reference, superclasses and
        // connection, and replaces the property set with one bound to the connection.
        obj.init(reference, superClasses, connection);
        return obj;
    }

    /** An instance of a global object (objectStore is unused: callers pass null). */
    public static EngineObjectImpl getInstance(Connection connection, String classIdentity, String[] superClasses,
            String objectIdentity, GlobalIdentity objectStore) {
        // objectStore is never read, so the reference is always a GlobalIdentity.
        return getInstance(new GlobalIdentity(classIdentity, objectIdentity), superClasses, connection);
    }

    /** A new object: an instance with the create action (one for the reference's identity if none is given). */
    public static EngineObjectImpl createInstance(ObjectReferenceBase reference, String[] superClasses,
            Connection connection, Create create) {
        // The class must resolve to an IndependentlyPersistableObjectImpl subclass, or the cast
        // below fails. Without a create argument, the default Create carries the reference's class
        // and object identity and null options.
        EngineObjectImpl obj = getInstance(reference, superClasses, connection);
        ((IndependentlyPersistableObjectImpl)obj).addPendingAction(create != null ? create
                : new Create(reference.getClassIdentity(), reference.getObjectIdentity(), null, null, null, null));
        return obj;
    }

    /** A dependent object: element index of property propertyName of parent. */
    public static EngineObjectImpl getDependentInstance(Connection connection, String classIdentity,
            String[] superClasses, ObjectReferenceBase parent, String propertyName, Integer index) {
        // Dependent objects get a DependentIdentity, so their object identity is null and the
        // parent chain locates them.
        return getInstance(new DependentIdentity(classIdentity, parent, propertyName, index), superClasses,
                connection);
    }

    /**
     * The superclasses of a class the API doesn't know, from the metadata cache; API_UNSUPPORTED_API_CLASS if
     * the API knows none of them either.
     */
    public static String[] getSuperClassesFromCMC(InstantiatingScope scope, String classIdentity) {
        // Only the superclass list comes from the cache; implClass then tries the class identity
        // itself before those superclasses.
        String[] superClasses = ClientMetadataCache.getDefaultInstance().getSuperClasses(scope, classIdentity);
        // The check runs here, so callers learn that a class is unsupported before passing these
        // superclasses to getInstance.
        if (implClass(classIdentity, superClasses) == null)
            throw new EngineRuntimeException(ExceptionCode.API_UNSUPPORTED_API_CLASS, classIdentity);
        return superClasses;
    }
}
