/*
 * Stand-in for the content engine: an EnginePort over an in-memory repository of one domain (DOMAIN_NAME), one
 * object store (OBJECT_STORE_NAME) and its root folder "/", answering with the project's own transport and object
 * classes. GetObjects (by Id, name or path, property filter applied; lazy set properties), ExecuteChanges (every
 * pending action has a plain effect on the stored properties), ExecuteSearch (SqlQuery, stored searches as their
 * from class, principal searches), GetContent (chunks with continueFrom) and GetSearchMetadata. Errors are
 * EngineRuntimeExceptions with the engine's codes.
 */
package com.fentanix.stub;

import com.fentanix.api.action.ApplySecurityTemplate;
import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.ChangeState;
import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.DemoteVersion;
import com.fentanix.api.action.Freeze;
import com.fentanix.api.action.InstallAddOn;
import com.fentanix.api.action.Lock;
import com.fentanix.api.action.MoveContent;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.PromoteVersion;
import com.fentanix.api.action.RaiseEvent;
import com.fentanix.api.action.TakeFederatedOwnership;
import com.fentanix.api.action.Unlock;
import com.fentanix.api.action.Update;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchTemplateParameters;
import com.fentanix.api.query.SearchTemplateSelectProperty;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.DependentObjectListImpl;
import com.fentanix.apiimpl.collection.RepositoryRowCollectionImpl;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SetImpl;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyContentImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertySetPaging;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.query.PrincipalSearch;
import com.fentanix.apiimpl.query.RepositoryRowImpl;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.query.RepositoryStoredSearch;
import com.fentanix.apiimpl.query.Search;
import com.fentanix.apiimpl.query.SearchScope;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.ExecuteChangesResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.GetContentResponse;
import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.transport.GetObjectResponse;
import com.fentanix.apiimpl.transport.MetadataSearchRequest;
import com.fentanix.apiimpl.transport.MetadataSearchResponse;
import com.fentanix.apiimpl.transport.ObjectRequest;
import com.fentanix.apiimpl.transport.ObjectResponse;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.apiimpl.transport.SearchResponse;
import com.fentanix.apiimpl.transport.ejb.EnginePort;
import com.fentanix.apiimpl.util.IdGen;
import com.fentanix.apiimpl.util.J2EEUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import javax.security.auth.Subject;

/**
 * Serves engine calls from in-memory maps: objects by Id, class and property metadata kept apart,
 * and a class table built in the constructor, where each class lists all of its superclasses so
 * that isA needs only one lookup. Every request method except accept is synchronized and first
 * names the caller from the current Subject. References resolve through find, by Id, by a path
 * from the root folder, or by name. The in method stores client values as Ref, Blob and Deps, and
 * obj and out turn them back into engine objects. Only the top-level object carries nested object
 * values, and set-valued properties stay unevaluated and are paged through members.
 */
public class InMemoryEngine implements EnginePort, BiConsumer<ClientCallContext, Object> {

    private static final String DOMAIN_NAME = "StubDomain";
    private static final String OBJECT_STORE_NAME = "OS1";

    // The classes: [G global | D dependent] name [superclass]
    private static final String[] CLASSES = { "G Domain", "G ObjectStore", "G AddOn", "Folder", "Document",
        "Annotation", "CustomObject", "ReferentialContainmentRelationship",
        "DynamicReferentialContainmentRelationship ReferentialContainmentRelationship", "VersionSeries",
        "StoredSearch Document", "PublishTemplate Document", "PublishRequest", "StorageArea", "CustomEvent",
        "ClassDefinition", "ClassDescription", "D ContentTransfer", "D Choice" };
    private static final String[] TYPES = { "Binary", "Boolean", "DateTime", "Float64", "Id", "Integer32", "Object",
        "String" };
    private static final String RCR = "ReferentialContainmentRelationship";
    // AccessAllowed of an object it created: full control for its owner or creator, else read (READ | READ_ACL)
    private static final Integer FULL_CONTROL = 998903;
    private static final Integer READ_ONLY = 131073;

    /** An object: its class, Id (null for a dependent object) and properties. */
    static final class Rec {
        String cls;
        final Id id;
        final Map<String, Object> props = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

        Rec(String cls, Id id) {
            this.cls = cls;
            this.id = id;
        }

        Rec copy(Id newId) {
            // Stored values are never changed in place, so they can be shared
            final Rec r = new Rec(cls, newId);
            r.props.putAll(props);
            return r;
        }
    }

    /** A value naming another object. */
    record Ref(Id id) {
    }

    /** A content value. */
    record Blob(byte[] bytes) {
    }

    /** A list of dependent objects. */
    static final class Deps extends ArrayList<Rec> {
        private static final long serialVersionUID = 1L;
    }

    private static final class Cls {
        final String name;
        final String[] supers;
        final char kind;
        Rec def;
        Rec desc;

        Cls(String name, String[] supers, char kind) {
            this.name = name;
            this.supers = supers;
            this.kind = kind;
        }
    }

    private final Map<String, Cls> classes = new TreeMap<String, Cls>(String.CASE_INSENSITIVE_ORDER);
    private final Map<Id, Rec> objects = new LinkedHashMap<Id, Rec>();
    private final Map<Id, Rec> metadata = new LinkedHashMap<Id, Rec>();
    private final Set<String> principals = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    private final Rec domain;
    private final Rec store;
    private final Rec root;

    public InMemoryEngine() {
        for (String t : CLASSES) {
            final String[] w = t.split(" ");
            final boolean hasKind = w[0].length() == 1;
            define(w[hasKind ? 1 : 0], hasKind ? w[0].charAt(0) : 'R', w.length > (hasKind ? 2 : 1) ? w[w.length - 1] : null);
        }
        for (String t : TYPES) {
            define("PropertyTemplate" + t, 'R', null);
            define("PropertyDefinition" + t, 'D', null);
        }
        domain = new Rec("Domain", IdGen.createId());
        label(domain, DOMAIN_NAME);
        store = new Rec("ObjectStore", IdGen.createId());
        label(store, OBJECT_STORE_NAME);
        root = new Rec("Folder", IdGen.createId());
        root.props.put("Id", root.id);
        root.props.put("FolderName", "Root Folder");
        root.props.put("Parent", null);
        created(root, "System", null);
        objects.put(root.id, root);
        store.props.put("RootFolder", new Ref(root.id));
    }

    /** Makes these users known to principal searches. */
    public synchronized void addPrincipals(Collection<String> names) {
        principals.addAll(names);
    }

    // ---- GetObjects

    public synchronized GetObjectResponse getObjects(ClientCallContext ccc, GetObjectRequest request) {
        caller();
        final ObjectRequest[] batch = (request.batch == null) ? new ObjectRequest[0] : request.batch;
        final ObjectResponse[] out = new ObjectResponse[batch.length];
        for (int i = 0; i < batch.length; i++) {
            Object v;
            try {
                v = fetch(batch[i]);
            } catch (EngineRuntimeException e) {
                v = e;
            }
            out[i] = new ObjectResponse(batch[i].correlationId, v);
        }
        return new GetObjectResponse(out);
    }

    private Object fetch(ObjectRequest q) {
        if (q.source instanceof UnevaluatedPropertyValue) {
            // A set-valued property, a page at a time
            final UnevaluatedPropertyValue u = (UnevaluatedPropertyValue) q.source;
            final Rec r = find((ObjectReferenceBase) u.getParentReference());
            return new PropertyImpl(u.getPropertyName(), set(r, u.getPropertyName(), q.maxElements, q.continueFrom));
        }
        return obj(find(q.source), names(q.filter), 0);
    }

    // ---- ExecuteChanges

    public synchronized ExecuteChangesResponse executeChanges(ClientCallContext ccc, ExecuteChangesRequest request)
            throws Exception {
        final String user = caller();
        final ChangeRequest[] batch = (request.batch == null) ? new ChangeRequest[0] : request.batch;
        final Rec[] changed = new Rec[batch.length];
        for (int i = 0; i < batch.length; i++) {
            changed[i] = change(batch[i], user);
        }
        final ChangeResponse[] out = new ChangeResponse[request.refresh ? batch.length : 0];
        for (int i = 0; i < out.length; i++) {
            out[i] = new ChangeResponse(batch[i].correlationId, obj(changed[i], names(batch[i].refreshFilter), 0));
        }
        return new ExecuteChangesResponse(out);
    }

    private Rec change(ChangeRequest cr, String user) throws IOException {
        final PendingAction[] actions = (cr.actions == null) ? new PendingAction[0] : cr.actions;
        Create create = null;
        for (PendingAction a : actions) {
            if (a instanceof Create) {
                create = (Create) a;
            }
        }
        final Rec r = (create != null) ? create(create, cr.target) : find(cr.target);
        final Iterator<?> it = iterator(cr.modifiedProperties);
        final boolean changed = it.hasNext();
        while (it.hasNext()) {
            final PropertyImpl p = (PropertyImpl) it.next();
            r.props.put(p.getPropertyName(), in(p.getInstanceValue()));
        }
        if (create != null) {
            created(r, user, create);
        }
        for (PendingAction a : actions) {
            act(r, a, user);
        }
        if (create == null && (changed || actions.length > 0)) {
            r.props.put("LastModifier", user);
            r.props.put("DateLastModified", new Date());
        }
        return r;
    }

    private Rec create(Create create, ObjectReferenceBase target) {
        final Cls c = classes.get(create.getClassId());
        if (c == null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, create.getClassId());
        }
        if (target.getObjectStoreReference() != null) {
            storeNamed(target.getObjectStoreReference());
        }
        final String ident = (create.getObjectId() != null) ? create.getObjectId() : target.getObjectIdentity();
        return newRec(c.name, Id.isId(ident) ? new Id(ident) : IdGen.createId());
    }

    private Rec newRec(String cls, Id id) {
        final Rec r = new Rec(cls, id);
        r.props.put("Id", id);
        objects.put(id, r);
        return r;
    }

    // The defaults and checks of a new object
    private void created(Rec r, String user, Create create) {
        final Date now = new Date();
        r.props.put("Creator", user);
        r.props.put("DateCreated", now);
        r.props.put("LastModifier", user);
        r.props.put("DateLastModified", now);
        r.props.putIfAbsent("Owner", user);
        if (lockable(r)) {
            for (String p : new String[] { "LockToken", "LockTimeout", "LockOwner" }) {
                r.props.put(p, null);
            }
        }
        if (isA(r.cls, "Document") || isA(r.cls, "Annotation")) {
            r.props.putIfAbsent("ContentElements", new Deps());
        }
        if (isA(r.cls, "Document")) {
            r.props.putIfAbsent("OwnerDocument", null);
            r.props.putIfAbsent("PublicationInfo", null);
            versioning(r);
        }
        if (create == null) {
            return;
        }
        if (isA(r.cls, RCR)) {
            containment(r);
        } else if (isA(r.cls, "PublishRequest")) {
            publish(r, user);
        } else if (isA(r.cls, "ClassDefinition")) {
            subclass(r);
        }
    }

    // A new version series holding the document as version 1.0
    private void versioning(Rec r) {
        final Rec vs = newRec("VersionSeries", IdGen.createId());
        r.props.put("VersionSeries", new Ref(vs.id));
        vs.props.put("CurrentVersion", new Ref(r.id));
        vs.props.put("ReleasedVersion", new Ref(r.id));
        r.props.put("MajorVersionNumber", 1);
        r.props.put("MinorVersionNumber", 0);
        r.props.put("VersionStatus", 1);
        r.props.put("IsCurrentVersion", Boolean.TRUE);
        r.props.put("IsFrozenVersion", Boolean.FALSE);
        reserve(r, null);
    }

    // Sets IsReserved and Reservation on the version and its series
    private void reserve(Rec version, Rec reservation) {
        for (Rec x : new Rec[] { version, target(version, "VersionSeries") }) {
            x.props.put("IsReserved", reservation != null);
            x.props.put("Reservation", (reservation == null) ? null : new Ref(reservation.id));
        }
    }

    // The containment name: the one given, else the containee's title or name, else its Id
    private void containment(Rec rcr) {
        final Rec head = target(rcr, "Head");
        String name = str(rcr, "ContainmentName");
        for (String p : new String[] { "DocumentTitle", "Name", "FolderName" }) {
            name = (name == null || name.isEmpty()) ? str(head, p) : name;
        }
        rcr.props.put("ContainmentName", (name == null || name.isEmpty()) ? head.id.toString() : name);
    }

    // A publish request publishes its input document: a new publication, or the given one updated
    private void publish(Rec request, String user) {
        final Rec input = target(request, "InputDocument");
        Rec pub = target(request, "PublicationDocument");
        if (pub == null) {
            pub = input.copy(IdGen.createId());
            pub.props.put("Id", pub.id);
            objects.put(pub.id, pub);
            created(pub, user, null);
            request.props.put("PublicationDocument", new Ref(pub.id));
        }
        final Object options = request.props.get("ApplyDefinition");
        final String info = "published " + (options == null ? "" : options);
        pub.props.put("PublicationInfo", info.getBytes(StandardCharsets.UTF_8));
        pub.props.put("OwnerDocument", new Ref(input.id));
    }

    // A new ClassDefinition defines a subclass of its SuperclassDefinition, named by its SymbolicName
    private void subclass(Rec def) {
        final String name = str(def, "SymbolicName");
        final Rec superDef = target(def, "SuperclassDefinition");
        Cls sup = null;
        for (Cls c : classes.values()) {
            sup = (c.def == superDef) ? c : sup;
        }
        objects.remove(def.id);
        metadata.put(def.id, def);
        def.props.putIfAbsent("Name", name);
        def.props.putIfAbsent("DisplayName", name);
        def.props.putIfAbsent("PropertyDefinitions", new Deps());
        final Cls c = new Cls(name, supers(sup), sup.kind);
        c.def = def;
        c.desc = meta("ClassDescription", name, sup.desc, "SuperclassDescription");
        classes.put(name, c);
    }

    // ---- actions

    private void act(Rec r, PendingAction a, String user) throws IOException {
        final Date now = new Date();
        if (a instanceof Create || a instanceof Update) {
            return;
        } else if (a instanceof Delete) {
            delete(r);
        } else if (a instanceof Lock) {
            final Lock l = (Lock) a;
            if (r.props.get("LockToken") == null) {
                r.props.put("LockToken", IdGen.createId());
                r.props.put("LockOwner", (l.getOwner() != null) ? l.getOwner() : user);
            }
            r.props.put("LockTimeout", (l.getTimeout() == null) ? 0 : l.getTimeout().intValue());
            r.props.put("DateLastModified", now);
        } else if (a instanceof Unlock) {
            r.props.put("LockToken", null);
            r.props.put("LockTimeout", null);
            r.props.put("LockOwner", null);
        } else if (a instanceof Checkout) {
            checkout(r, (Checkout) a, user);
        } else if (a instanceof Checkin) {
            checkin(r, Boolean.TRUE.equals(((Checkin) a).getMajorVersion()), now);
        } else if (a instanceof PromoteVersion || a instanceof DemoteVersion) {
            final boolean promote = a instanceof PromoteVersion;
            final int major = num(r, "MajorVersionNumber");
            r.props.put("MajorVersionNumber", promote ? major + 1 : Math.max(0, major - 1));
            r.props.put("MinorVersionNumber", promote ? 0 : num(r, "MinorVersionNumber") + 1);
            r.props.put("VersionStatus", promote ? 1 : 2);
        } else if (a instanceof Freeze) {
            r.props.put("IsFrozenVersion", Boolean.TRUE);
        } else if (a instanceof ChangeClass) {
            final Cls c = classes.get(((ChangeClass) a).getClassName());
            if (c == null) {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, ((ChangeClass) a).getClassName());
            }
            r.cls = c.name;
        } else if (a instanceof ChangeState) {
            final LifecycleChangeFlags f = ((ChangeState) a).getFlags();
            final int state = num(r, "LifecycleState");
            final int next = (f == LifecycleChangeFlags.PROMOTE) ? state + 1
                    : (f == LifecycleChangeFlags.DEMOTE) ? Math.max(0, state - 1) : 0;
            r.props.put("LifecycleState", next);
            r.props.put("CurrentState", "State" + next);
        } else if (a instanceof ApplySecurityTemplate) {
            r.props.put("ApplyStateID", ((ApplySecurityTemplate) a).getApplyStateId());
        } else if (a instanceof RaiseEvent) {
            r.props.put("LastRaisedEvent", ((RaiseEvent) a).getClassName());
        } else if (a instanceof MoveContent) {
            final String areaId = ((MoveContent) a).getStorageAreaId();
            final Rec area = Id.isId(areaId) ? get(new Id(areaId)) : null;
            if (area == null || ! isA(area.cls, "StorageArea")) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, areaId);
            }
            r.props.put("StorageArea", new Ref(area.id));
        } else if (a instanceof TakeFederatedOwnership) {
            r.props.put("Owner", user);
        } else if (a instanceof InstallAddOn) {
            final String addOnId = ((InstallAddOn) a).getAddOnId();
            final Rec addOn = Id.isId(addOnId) ? get(new Id(addOnId)) : null;
            if (addOn == null || ! isA(addOn.cls, "AddOn")) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, addOnId);
            }
            final List<Object> installed = new ArrayList<Object>();
            if (r.props.get("InstalledAddOns") instanceof List) {
                installed.addAll((List<?>) r.props.get("InstalledAddOns"));
            }
            installed.add(addOn.id);
            r.props.put("InstalledAddOns", installed);
        } else {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, a.getClass().getSimpleName());
        }
    }

    // The reservation: a copy of the current version, checked in later in its place
    private void checkout(Rec r, Checkout c, String user) throws IOException {
        final Id id = Id.isId(c.getReservationId()) ? new Id(c.getReservationId()) : IdGen.createId();
        final Rec res = r.copy(id);
        res.props.put("Id", id);
        if (c.getReservationClass() != null) {
            res.cls = classes.get(c.getReservationClass()).name;
        }
        objects.put(id, res);
        for (Iterator<?> it = iterator(c.getReservationProperties()); it.hasNext();) {
            final PropertyImpl p = (PropertyImpl) it.next();
            res.props.put(p.getPropertyName(), in(p.getInstanceValue()));
        }
        final Date now = new Date();
        res.props.put("Creator", user);
        res.props.put("DateCreated", now);
        res.props.put("LastModifier", user);
        res.props.put("DateLastModified", now);
        res.props.put("VersionStatus", 3);
        res.props.put("IsCurrentVersion", Boolean.FALSE);
        res.props.put("IsReserved", Boolean.FALSE);
        res.props.put("Reservation", null);
        res.props.put("ReservationType", (c.getReservationType() == null) ? null : c.getReservationType().name());
        res.props.put("MinorVersionNumber", num(r, "MinorVersionNumber") + 1);
        reserve(r, res);
    }

    // The reservation becomes the current version
    private void checkin(Rec res, boolean major, Date now) {
        final Rec vs = target(res, "VersionSeries");
        final Rec previous = target(vs, "CurrentVersion");
        final int prevMajor = num(previous, "MajorVersionNumber");
        final int prevMinor = num(previous, "MinorVersionNumber");
        res.props.put("MajorVersionNumber", major ? prevMajor + 1 : prevMajor);
        res.props.put("MinorVersionNumber", major ? 0 : prevMinor + 1);
        res.props.put("VersionStatus", major ? 1 : 2);
        res.props.put("IsCurrentVersion", Boolean.TRUE);
        res.props.put("DateCheckedIn", now);
        previous.props.put("IsCurrentVersion", Boolean.FALSE);
        if (major && num(previous, "VersionStatus") == 1) {
            previous.props.put("VersionStatus", 4);
        }
        reserve(previous, null);
        reserve(res, null);
        vs.props.put("CurrentVersion", new Ref(res.id));
        if (major) {
            vs.props.put("ReleasedVersion", new Ref(res.id));
        }
    }

    // Removes the object; a deleted reservation (a cancelled checkout) frees its current version
    private void delete(Rec r) {
        if (num(r, "VersionStatus") == 3) {
            reserve(target(target(r, "VersionSeries"), "CurrentVersion"), null);
        }
        objects.remove(r.id);
    }

    // ---- ExecuteSearch

    public synchronized SearchResponse executeSearch(ClientCallContext ccc, SearchRequest request) {
        final String user = caller();
        scope(request.scope);
        final Search search = request.search;
        List<Rec> hits = new ArrayList<Rec>();
        List<String> columns = new ArrayList<String>();
        if (search instanceof PrincipalSearch) {
            return new SearchResponse(principals(((PrincipalSearch) search).getPattern(), user));
        } else if (search instanceof RepositoryStoredSearch) {
            final RepositoryStoredSearch s = (RepositoryStoredSearch) search;
            find((ObjectReferenceBase) s.getSearchObject());
            hits = instances(s.getFromClass());
            // Of the template parameters, the select properties give the columns and the maximum records a limit
            final SearchTemplateParameters t = s.getTemplateData();
            if (t != null && t.getSelectProperties() != null) {
                for (SearchTemplateSelectProperty p : t.getSelectProperties()) {
                    columns.add(p.getSymbolicName());
                }
            }
            if (t != null && t.getMaximumRecords() != null && hits.size() > t.getMaximumRecords().intValue()) {
                hits = hits.subList(0, t.getMaximumRecords().intValue());
            }
        } else {
            final SqlQuery q = new SqlQuery(((RepositorySearch) search).getSQL(), sqlRows);
            for (Rec r : instances(q.fromClass)) {
                if (q.matches(r)) {
                    hits.add(r);
                }
            }
            final Comparator<Object> order = q.order();
            if (order != null) {
                hits.sort(order);
            }
            columns = q.columns;
        }
        final int from = offset(request.continueFrom);
        final boolean paged = Boolean.TRUE.equals(request.continuable) && request.pageSize != null
                && request.pageSize.intValue() > 0;
        final int to = paged ? Math.min(hits.size(), from + request.pageSize.intValue()) : hits.size();
        final ArrayList<Object> page = new ArrayList<Object>();
        final Set<String> names = columns.isEmpty() ? names(search.getPropertyFilter())
                : names(String.join(" ", columns));
        for (int i = Math.min(from, to); i < to; i++) {
            final Rec r = hits.get(i);
            if (request.mode == SearchMode.ROWS) {
                final PropertiesImpl row = new PropertiesImpl();
                final Map<String, Object> view = view(r);
                for (String c : columns.isEmpty() ? view.keySet() : columns) {
                    final Object v = view.get(c);
                    if (! (v instanceof Deps) && ! (v instanceof Blob)) {
                        row.put(new PropertyImpl(c, out(ref(r), c, v, 0)));
                    }
                }
                page.add(new RepositoryRowImpl(row));
            } else {
                page.add(obj(r, names, 0));
            }
        }
        final AbstractEngineSet set = (request.mode == SearchMode.ROWS) ? new RepositoryRowCollectionImpl(page)
                : new SubSetImpl(EngineObject.class, page);
        if (paged && to < hits.size()) {
            set.setPaging(paging(String.valueOf(to), null));
        }
        return new SearchResponse(set);
    }

    // The objects of the class and of its subclasses
    private List<Rec> instances(String cls) {
        if (! classes.containsKey(cls)) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, cls);
        }
        final List<Rec> l = new ArrayList<Rec>();
        for (Rec r : objects.values()) {
            if (isA(r.cls, cls)) {
                l.add(r);
            }
        }
        return l;
    }

    private AbstractEngineSet principals(String pattern, String user) {
        // The names the pattern begins
        final Set<String> all = new TreeSet<String>(principals);
        all.add(user);
        final ArrayList<Object> rows = new ArrayList<Object>();
        for (String name : all) {
            if (name.regionMatches(true, 0, pattern, 0, pattern.length())) {
                final PropertiesImpl row = new PropertiesImpl();
                row.put(new PropertyImpl("Name", name));
                row.put(new PropertyImpl("ShortName", name));
                rows.add(new RepositoryRowImpl(row));
            }
        }
        return new RepositoryRowCollectionImpl(rows);
    }

    // What the SQL needs of the stored objects
    private final SqlQuery.Rows sqlRows = new SqlQuery.Rows() {
        public Object value(Object row, String property) {
            final Object v = view((Rec) row).get(property);
            return (v instanceof Ref) ? ((Ref) v).id() : v;
        }

        public Id resolve(String identity) {
            final Rec r = Id.isId(identity) ? get(new Id(identity))
                    : identity.startsWith("/") ? byPath(identity) : null;
            return (r == null) ? null : r.id;
        }
    };

    // ---- GetContent

    public synchronized GetContentResponse getContent(ClientCallContext ccc, GetContentRequest request) {
        caller();
        final ContentRequest[] batch = (request.batch == null) ? new ContentRequest[0] : request.batch;
        final ContentResponse[] out = new ContentResponse[batch.length];
        for (int i = 0; i < batch.length; i++) {
            Object v;
            try {
                v = content(batch[i], request.validateOnly);
            } catch (EngineRuntimeException e) {
                v = e;
            }
            out[i] = new ContentResponse(batch[i].correlationId, v);
        }
        return new GetContentResponse(out);
    }

    // The continuation of a chunk is "Id/element index/offset"
    private Object content(ContentRequest q, boolean validateOnly) {
        final Rec r;
        final int index;
        final long offset;
        if (q.continueFrom != null) {
            final String[] c = q.continueFrom.split("/");
            r = get(new Id(c[0]));
            index = Integer.parseInt(c[1]);
            offset = Long.parseLong(c[2]);
        } else {
            r = find(q.source);
            offset = (q.startOffset == null) ? 0 : q.startOffset.longValue();
            index = q.itemIndex.intValue();
        }
        final Deps elements = (Deps) r.props.get("ContentElements");
        if (index < 0 || index >= elements.size()) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_GC_CANNOT_FIND_INDEX_NUMBER, Integer.valueOf(index));
        }
        final Rec e = elements.get(index);
        if (validateOnly) {
            return null;
        }
        final byte[] b = ((Blob) e.props.get("Content")).bytes();
        final int max = q.maxBytes.intValue();
        final int from = (int) Math.min(Math.max(0, offset), b.length);
        final int to = (int) Math.min(b.length, (long) from + max);
        final String next = (to < b.length) ? r.id + "/" + index + "/" + to : null;
        final Integer esn = (Integer) e.props.get("ElementSequenceNumber");
        return new ClientInputStream(null, q.source, esn, next,
                Arrays.copyOfRange(b, from, to), Long.valueOf(b.length));
    }

    // ---- GetSearchMetadata

    public synchronized MetadataSearchResponse getSearchMetadata(ClientCallContext ccc, MetadataSearchRequest request) {
        caller();
        scope(request.scope);
        final Set<String> wanted = (request.classNames == null) ? null : names(String.join(" ", request.classNames));
        final ArrayList<Object> items = new ArrayList<Object>();
        for (Cls c : classes.values()) {
            if (c.kind == 'R' && (wanted == null || wanted.contains(c.name))) {
                items.add(obj(c.desc, names(request.filter), 0));
            }
        }
        return new MetadataSearchResponse(new SetImpl(items));
    }

    /** Content arrives in the properties of the changes themselves; handles pushed beforehand are not needed. */
    public void accept(ClientCallContext ccc, Object uploadHandle) {
    }

    // ---- values in

    // A value the client sent, as stored: content read, dependent objects copied, objects by their Id
    private Object in(Object v) throws IOException {
        if (v instanceof InputStream) {
            return new Blob(((InputStream) v).readAllBytes());
        } else if (v instanceof EngineObjectImpl) {
            final EngineObjectImpl eo = (EngineObjectImpl) v;
            return (eo.getObjectReference() instanceof DependentIdentity) ? dependent(eo)
                    : new Ref(find((ObjectReferenceBase) eo.getObjectReference()).id);
        } else if (v instanceof DependentObjectList) {
            final Deps d = new Deps();
            for (Object o : (List<?>) v) {
                d.add((Rec) in(o));
            }
            for (int i = 0; i < d.size(); i++) {
                d.get(i).props.put("ElementSequenceNumber", i + 1);
            }
            return d;
        }
        return v;
    }

    // A dependent object; a content transfer's size is that of its content
    private Rec dependent(EngineObjectImpl eo) throws IOException {
        final Rec d = new Rec(classes.get(eo.getClassName()).name, null);
        for (Iterator<?> it = eo.getPropertiesImpl().iterator(); it.hasNext();) {
            final PropertyImpl p = (PropertyImpl) it.next();
            d.props.put(p.getPropertyName(), in(p.getInstanceValue()));
        }
        if (isA(d.cls, "ContentTransfer")) {
            d.props.put("ContentSize", Double.valueOf(((Blob) d.props.get("Content")).bytes().length));
        }
        return d;
    }

    // ---- values out

    // The object with the filtered properties; at depth 0 its object values carry their own plain values only
    private EngineObjectImpl obj(Rec r, Set<String> names, int depth) {
        final EngineObjectImpl o = ObjectFactory.getInstance(ref(r), supers(r.cls), null);
        final ObjectReferenceBase self = (ObjectReferenceBase) o.getObjectReference();
        for (Map.Entry<String, Object> e : view(r).entrySet()) {
            final Object v = e.getValue();
            final boolean named = names != null && names.contains(e.getKey());
            if ((names == null || named) && (named || ! (v instanceof Blob))
                    && (depth == 0 || ! (v instanceof Ref || v instanceof List || v instanceof Blob))) {
                put(o, e.getKey(), out(self, e.getKey(), v, depth));
            }
        }
        if (depth == 0) {
            for (String s : setProps(r)) {
                if (names == null || names.contains(s)) {
                    put(o, s, new UnevaluatedPropertyValue(self, s));
                }
            }
        }
        return o;
    }

    private Object out(ObjectReferenceBase self, String name, Object v, int depth) {
        if (v instanceof Ref) {
            final Rec t = get(((Ref) v).id());
            return (t == null) ? null : obj(t, null, depth + 1);
        } else if (v instanceof Deps) {
            final DependentObjectListImpl l = new DependentObjectListImpl();
            for (Rec d : (Deps) v) {
                l.add(dep(d, self, name, l.size()));
            }
            return l;
        } else if (v instanceof Blob) {
            return new ClientInputStream(null, self, null, null, ((Blob) v).bytes(), null);
        } else if (v instanceof byte[]) {
            return ((byte[]) v).clone();
        } else if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private EngineObjectImpl dep(Rec d, ObjectReferenceBase parent, String property, int index) {
        final EngineObjectImpl o = ObjectFactory.getInstance(new DependentIdentity(d.cls, parent, property,
                Integer.valueOf(index)), supers(d.cls), null);
        for (Map.Entry<String, Object> e : d.props.entrySet()) {
            if (! (e.getValue() instanceof Blob)) {
                put(o, e.getKey(), out((ObjectReferenceBase) o.getObjectReference(), e.getKey(), e.getValue(), 1));
            }
        }
        return o;
    }

    private static void put(EngineObjectImpl o, String name, Object v) {
        o.getPropertiesImpl().put((v instanceof InputStream) ? new PropertyContentImpl(name, (InputStream) v, (byte) 1)
                : new PropertyImpl(name, v));
    }

    // The stored properties with the computed ones: a folder's path, what the caller may do with an object created
    private Map<String, Object> view(Rec r) {
        final Map<String, Object> m = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        m.putAll(r.props);
        if (isA(r.cls, "Folder")) {
            m.put("PathName", pathOf(r));
        }
        if (r.props.containsKey("Creator")) {
            final String user = caller();
            m.put("AccessAllowed", user.equalsIgnoreCase(str(r, "Owner")) || user.equalsIgnoreCase(str(r, "Creator"))
                    ? FULL_CONTROL : READ_ONLY);
        }
        return m;
    }

    // The set-valued properties, computed from the other objects
    private List<String> setProps(Rec r) {
        return isA(r.cls, "Folder") ? Arrays.asList("SubFolders")
                : isA(r.cls, "Document") ? Arrays.asList("Annotations") : Collections.<String>emptyList();
    }

    private SubSetImpl set(Rec r, String name, Integer pageSize, String continueFrom) {
        final List<Rec> all = members(r, name);
        final int from = Math.min(offset(continueFrom), all.size());
        final int to = (pageSize == null || pageSize.intValue() <= 0) ? all.size()
                : Math.min(all.size(), from + pageSize.intValue());
        final ArrayList<Object> items = new ArrayList<Object>();
        for (int i = from; i < to; i++) {
            items.add(obj(all.get(i), null, 1));
        }
        final SubSetImpl s = new SubSetImpl(EngineObject.class, items);
        if (to < all.size()) {
            s.setPaging(paging(String.valueOf(to), new UnevaluatedPropertyValue(ref(r), name)));
        }
        return s;
    }

    private List<Rec> members(Rec r, String name) {
        final List<Rec> l = new ArrayList<Rec>();
        for (Rec o : objects.values()) {
            switch (name.toLowerCase()) {
            case "subfolders":
                if (isA(o.cls, "Folder") && refTo(o, "Parent", r)) l.add(o);
                break;
            case "annotations":
                if (isA(o.cls, "Annotation") && refTo(o, "AnnotatedObject", r)) l.add(o);
                break;
            }
        }
        return l;
    }

    private static PropertySetPaging paging(String continuation, UnevaluatedPropertyValue through) {
        final PropertySetPaging p = new PropertySetPaging();
        p.setContinuation(continuation);
        p.setUnevaluatedValue(through);
        return p;
    }

    // ---- lookup

    private ObjectReferenceBase ref(Rec r) {
        final Cls c = classes.get(r.cls);
        return (c != null && c.kind == 'G') ? new GlobalIdentity(r.cls, r.id.toString())
                : new RepositoryIdentity(r.cls, new GlobalIdentity("ObjectStore", store.id.toString()),
                        r.id.toString());
    }

    private Rec get(Id id) {
        final Rec r = objects.get(id);
        return (r != null) ? r : metadata.containsKey(id) ? metadata.get(id)
                : domain.id.equals(id) ? domain : store.id.equals(id) ? store : null;
    }

    // The object a reference names: by Id, path or name (domain and object store by Id or name)
    private Rec find(ObjectReferenceBase ref) {
        final String cls = ref.getClassIdentity();
        final String ident = ref.getObjectIdentity();
        Rec r = null;
        if (isA(cls, "Domain")) {
            r = (ident == null || named(domain, ident)) ? domain : null;
        } else if (isA(cls, "ObjectStore")) {
            r = named(store, ident) ? store : null;
        } else if (ident != null) {
            if (ref.getObjectStoreReference() != null) {
                storeNamed(ref.getObjectStoreReference());
            }
            r = Id.isId(ident) ? get(new Id(ident)) : ident.startsWith("/") ? byPath(ident) : byName(cls, ident);
        }
        if (r == null || ! isA(r.cls, cls)) {
            throw notFound(ref);
        }
        return r;
    }

    private void storeNamed(GlobalIdentity os) {
        if (! named(store, os.getObjectIdentity())) {
            throw notFound(os);
        }
    }

    private void scope(SearchScope scope) {
        if (scope != null && scope.objectStores != null) {
            for (GlobalIdentity os : scope.objectStores) {
                storeNamed(os);
            }
        }
    }

    private static boolean named(Rec r, String ident) {
        return ident != null && (Id.isId(ident) ? new Id(ident).equals(r.id)
                : ident.equalsIgnoreCase(str(r, "Name")) || ident.equalsIgnoreCase(str(r, "SymbolicName")));
    }

    private Rec byName(String cls, String ident) {
        for (Map<Id, Rec> m : Arrays.asList(metadata, objects)) {
            for (Rec r : m.values()) {
                if (isA(r.cls, cls) && named(r, ident)) {
                    return r;
                }
            }
        }
        return null;
    }

    // A folder by its path, or the object filed in a folder under its containment name
    private Rec byPath(String path) {
        final String[] segments = path.split("/");
        Rec cur = root;
        for (int i = 0; i < segments.length && cur != null; i++) {
            if (segments[i].isEmpty()) {
                continue;
            }
            Rec next = null;
            for (Rec o : objects.values()) {
                if (isA(o.cls, "Folder") && refTo(o, "Parent", cur)
                        && segments[i].equalsIgnoreCase(str(o, "FolderName"))) {
                    next = o;
                } else if (i == segments.length - 1 && next == null && isA(o.cls, RCR) && refTo(o, "Tail", cur)
                        && segments[i].equalsIgnoreCase(str(o, "ContainmentName"))) {
                    next = target(o, "Head");
                }
            }
            cur = next;
        }
        return cur;
    }

    private String pathOf(Rec f) {
        final StringBuilder sb = new StringBuilder();
        for (; f != null && f != root; f = target(f, "Parent")) {
            sb.insert(0, "/" + str(f, "FolderName"));
        }
        return (sb.length() == 0) ? "/" : sb.toString();
    }

    private Rec target(Rec r, String property) {
        final Object v = r.props.get(property);
        return (v instanceof Ref) ? get(((Ref) v).id()) : null;
    }

    private static boolean refTo(Rec r, String property, Rec to) {
        final Object v = r.props.get(property);
        return v instanceof Ref && ((Ref) v).id().equals(to.id);
    }

    private boolean isA(String cls, String target) {
        if (cls.equalsIgnoreCase(target)) {
            return true;
        }
        final Cls c = classes.get(cls);
        return c != null && Arrays.stream(c.supers).anyMatch(target::equalsIgnoreCase);
    }

    private String[] supers(String cls) {
        final Cls c = classes.get(cls);
        return (c == null) ? new String[0] : c.supers;
    }

    private static String[] supers(Cls sup) {
        final String[] s = new String[sup.supers.length + 1];
        s[0] = sup.name;
        System.arraycopy(sup.supers, 0, s, 1, sup.supers.length);
        return s;
    }

    private boolean lockable(Rec r) {
        return isA(r.cls, "Document") || isA(r.cls, "Folder") || isA(r.cls, "CustomObject");
    }

    // ---- helpers

    private void define(String name, char kind, String superName) {
        final Cls sup = (superName == null) ? null : classes.get(superName);
        final Cls c = new Cls(name, (sup == null) ? new String[0] : supers(sup), kind);
        c.desc = meta("ClassDescription", name, (sup == null) ? null : sup.desc, "SuperclassDescription");
        c.def = meta("ClassDefinition", name, (sup == null) ? null : sup.def, "SuperclassDefinition");
        c.def.props.put("PropertyDefinitions", new Deps());
        classes.put(name, c);
    }

    private Rec meta(String cls, String name, Rec sup, String superProperty) {
        final Rec r = new Rec(cls, IdGen.createId());
        label(r, name);
        r.props.put(superProperty, (sup == null) ? null : new Ref(sup.id));
        metadata.put(r.id, r);
        return r;
    }

    private static void label(Rec r, String name) {
        r.props.put("Id", r.id);
        r.props.put("Name", name);
        r.props.put("SymbolicName", name);
        r.props.put("DisplayName", name);
    }

    private static String caller() {
        // The engine refuses a caller it can't name
        final Subject subject = J2EEUtil.getInstance().getCurrentSubject();
        if (subject == null) {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED);
        }
        return subject.getPrincipals().iterator().next().getName();
    }

    private static Iterator<?> iterator(Object properties) {
        return (properties instanceof Properties) ? ((Properties) properties).iterator()
                : (properties instanceof Object[]) ? Arrays.asList((Object[]) properties).iterator()
                : Collections.emptyIterator();
    }

    private static Set<String> names(PropertyFilter filter) {
        final StringBuilder sb = new StringBuilder();
        if (filter != null) {
            for (FilterElement e : filter.getIncludeProperties()) {
                sb.append(' ').append(e.getValue() == null ? "" : e.getValue());
            }
        }
        final Set<String> s = names(sb.toString());
        return (s.isEmpty() || s.contains("*")) ? null : s;
    }

    private static Set<String> names(String spaced) {
        final Set<String> s = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (String n : spaced.trim().split("\\s+")) {
            if (! n.isEmpty()) {
                s.add(n);
            }
        }
        return s;
    }

    private static String str(Rec r, String property) {
        final Object v = r.props.get(property);
        return (v instanceof String) ? (String) v : null;
    }

    private static int num(Rec r, String property) {
        final Object v = r.props.get(property);
        return (v instanceof Number) ? ((Number) v).intValue() : 0;
    }

    private static int offset(String continueFrom) {
        return (continueFrom == null) ? 0 : Math.max(0, Integer.parseInt(continueFrom));
    }

    private static EngineRuntimeException notFound(ObjectReferenceBase ref) {
        return new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, String.valueOf(ref));
    }
}
