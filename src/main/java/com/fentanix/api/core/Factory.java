/*
 * Nested static classes, one per object type, make instances of that type. Most of them turn a
 * null class name into the type's own name through name, and cast the ObjectStore to
 * ObjectStoreImpl through store. New objects get a fresh Id from IdGen when they are made, so
 * their Id is known before any save. Relationships go through createRcr, which queues a Create
 * pending action on the new instance.
 */
package com.fentanix.api.core;

import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DispatchEntries;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.meta.ClientMetadataCache;
import com.fentanix.apiimpl.util.IdGen;

/**
 * Makes object instances. createInstance makes a new object (with a new Id) to be created
 * on save; getInstance makes an instance of an existing object without a round trip;
 * fetchInstance fetches the object from the engine.
 */
public class Factory {

    /**
     * Factory and each nested class have only private constructors and static methods, so none of
     * them is ever instantiated.
     */
    private Factory() {}

    public static class Annotation {
        private Annotation() {}

        /**
         * The cast throws ClassCastException if the object made for className is not an
         * Annotation.
         */
        public static com.fentanix.api.core.Annotation createInstance(ObjectStore os, String className) {
            return (com.fentanix.api.core.Annotation)create(os, className, "Annotation");
        }
    }

    public static class Folder {
        private Folder() {}

        public static com.fentanix.api.core.Folder createInstance(ObjectStore os, String className) {
            return (com.fentanix.api.core.Folder)create(os, className, "Folder");
        }

        /**
         * Uses the caller's id instead of generating one, so the instance stands for an existing
         * folder.
         */
        public static com.fentanix.api.core.Folder getInstance(ObjectStore os, String className, Id id) {
            return (com.fentanix.api.core.Folder)DispatchEntries.getObject(store(os), name(className, "Folder"), id);
        }
    }

    public static class MetadataCache {
        private MetadataCache() {}

        /** The client's class metadata cache. */
        public static com.fentanix.api.meta.MetadataCache getDefaultInstance() {
            return ClientMetadataCache.getDefaultInstance();
        }
    }

    public static class DynamicReferentialContainmentRelationship {
        private DynamicReferentialContainmentRelationship() {}

        public static com.fentanix.api.core.ReferentialContainmentRelationship createInstance(ObjectStore os,
                String className, AutoUniqueName autoUniqueName, DefineSecurityParentage defineSecurityParentage) {
            // Follows the same path as ReferentialContainmentRelationship.createInstance and
            // differs only in the default class name used when className is null.
            return createRcr(os, name(className, "DynamicReferentialContainmentRelationship"),
                    autoUniqueName, defineSecurityParentage);
        }
    }

    public static class ReferentialContainmentRelationship {
        private ReferentialContainmentRelationship() {}

        public static com.fentanix.api.core.ReferentialContainmentRelationship createInstance(ObjectStore os,
                String className, AutoUniqueName autoUniqueName, DefineSecurityParentage defineSecurityParentage) {
            return createRcr(os, name(className, "ReferentialContainmentRelationship"),
                    autoUniqueName, defineSecurityParentage);
        }

        public static com.fentanix.api.core.ReferentialContainmentRelationship getInstance(ObjectStore os,
                String className, Id id) {
            return (com.fentanix.api.core.ReferentialContainmentRelationship)
                    DispatchEntries.getObject(store(os), name(className, "ReferentialContainmentRelationship"), id);
        }
    }

    public static class PublishRequest {
        private PublishRequest() {}

        public static com.fentanix.api.publishing.PublishRequest createInstance(ObjectStore os) {
            // Passes null as the class name, so name always falls back to PublishRequest.
            return (com.fentanix.api.publishing.PublishRequest)create(os, null, "PublishRequest");
        }
    }

    public static class AddOn {
        private AddOn() {}

        public static com.fentanix.api.admin.AddOn fetchInstance(Domain domain, Id id, PropertyFilter filter) {
            // Casts domain to DomainImpl, so a Domain of any other implementation throws
            // ClassCastException here.
            return (com.fentanix.api.admin.AddOn)DispatchEntries.fetchObject((DomainImpl)domain, "AddOn", id, filter);
        }
    }

    /**
     * Example: name(null, "Folder") gives "Folder", while name("MyFolder", "Folder") gives
     * "MyFolder".
     */
    private static String name(String className, String defaultName) {
        return className != null ? className : defaultName;
    }

    /**
     * Every ObjectStore passed into Factory must be an ObjectStoreImpl; any other implementation
     * throws ClassCastException.
     */
    private static ObjectStoreImpl store(ObjectStore os) {
        return (ObjectStoreImpl)os;
    }

    private static IndependentObject create(ObjectStore os, String className, String defaultName) {
        // Each call generates its own Id and hands it to createObject together with the resolved
        // class name.
        return DispatchEntries.createObject(store(os), name(className, defaultName), IdGen.createId());
    }

    // as DispatchEntries.createObject, with the filing options carried by the Create action
    private static com.fentanix.api.core.ReferentialContainmentRelationship createRcr(ObjectStore os,
            String className, AutoUniqueName autoUniqueName, DefineSecurityParentage defineSecurityParentage) {
        // The same id goes to getObject and to the Create action, so the instance and its queued
        // creation name the same object.
        Id id = IdGen.createId();
        IndependentObject obj = store(os).getObject(className, id);
        // The instance comes from the store's getObject; the Create action queued here is what a
        // later save sends to the engine.
        IndependentlyPersistableObjectImpl.addCreatePendingAction((IndependentlyPersistableObjectImpl)obj, id,
                autoUniqueName, defineSecurityParentage, null, null);
        // Throws ClassCastException if className names a class whose instance is not a
        // ReferentialContainmentRelationship.
        return (com.fentanix.api.core.ReferentialContainmentRelationship)obj;
    }
}
