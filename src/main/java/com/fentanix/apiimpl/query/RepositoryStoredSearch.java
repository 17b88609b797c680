package com.fentanix.apiimpl.query;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.GroupAction;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.constants.RequiredState;
import com.fentanix.api.constants.SearchModifier;
import com.fentanix.api.constants.SortOrder;
import com.fentanix.api.constants.VersionSelection;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchTemplateContent;
import com.fentanix.api.query.SearchTemplateContentItem;
import com.fentanix.api.query.SearchTemplateFolder;
import com.fentanix.api.query.SearchTemplateParameters;
import com.fentanix.api.query.SearchTemplateSelectProperty;
import com.fentanix.api.query.SearchTemplateSubclass;
import com.fentanix.api.query.SearchTemplateWhereProperty;
import com.fentanix.api.query.StoredSearch;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.Session;
import com.fentanix.apiimpl.util.DelegateInputStream;
import com.fentanix.apiimpl.util.DelegateOutputStream;
import com.fentanix.apiimpl.util.SessionLocator;
import com.fentanix.apiimpl.util.Streamable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored search template.
 * 
 */
public class RepositoryStoredSearch extends Search implements Streamable {
    /** Reference to the stored search object */
    private ObjectReference searchObject = null;
    
    /** From clause of search */
    private String fromClass = null;

    /** Search overrides */
    private SearchTemplateParameters templateData = null;

    /** Maximum records not defined */
    private static final int MAX_RECORDS_NOT_DEFINED = -1;

    /** Template content (levels, etc.) not defined */
    private static final int CONTENT_NOT_DEFINED = -1;

    /** Template content (levels, etc.) defined */
    private static final int CONTENT_DEFINED = 0;

    /** Maps the string form of each group action to its GroupAction constant. */
    static final private Map<String, GroupAction> groupActionMap = new HashMap<String, GroupAction>();

    static {
        // Keys are the toString names that writeContent stores, so readContent can map a name back
        // to its constant. The map is filled once when the class loads and is only read
        // afterwards.
        groupActionMap.put(GroupAction.ALL.toString(), GroupAction.ALL);
        groupActionMap.put(GroupAction.ANY.toString(), GroupAction.ANY);
        groupActionMap.put(GroupAction.IN.toString(), GroupAction.IN);
        groupActionMap.put(GroupAction.NEAR.toString(), GroupAction.NEAR);
        groupActionMap.put(GroupAction.NONE.toString(), GroupAction.NONE);
        groupActionMap.put(GroupAction.PARAGRAPH.toString(), GroupAction.PARAGRAPH);
        groupActionMap.put(GroupAction.PHRASE.toString(), GroupAction.PHRASE);
        groupActionMap.put(GroupAction.SENTENCE.toString(), GroupAction.SENTENCE);
        groupActionMap.put(GroupAction.UNIT.toString(), GroupAction.UNIT);
        groupActionMap.put(GroupAction.VQL.toString(), GroupAction.VQL);
    }

    /**
     * Serialized form version id.
     */
    private static final long serialVersionUID = 2882400000L;

    /**
     * Retrieves a ClassDescriptionSet collection of searchable classes in
     * the given object store.
     *
     * @param objectStore
     *            The ObjectStore in which the object exists
     * @param acceptableClassNames
     *            Array of acceptable class names
     * @param filter
     *            Filter containing a list of properties to be pre-fetched along
     *            with the search-able classes
     * @return ClassDescriptionSet collection
     */
    public ClassDescriptionSet fetchSearchableClassDescriptions(ObjectStore objectStore,
            String[] acceptableClassNames, PropertyFilter filter) {
        if (objectStore == null) {
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStore");
        }

        // The filter is kept on this object only when given, but it is passed on to the metadata
        // call either way, including as null.
        if (filter != null) {
            setPropertyFilter(filter);
        }
        
        Session session = SessionLocator.getSession(objectStore.getConnection());
        return session.getSearchMetadata((ConnectionImpl) objectStore.getConnection(), 
                (ObjectStoreImpl) objectStore, acceptableClassNames, filter);
    }
    
    /**
     * Retrieves a ClassDescriptionSet collection of searchable classes in
     * the given object stores.
     *
     * @param objectStores
     *            The ObjectStores in which the object exists
     * @param mergeMode
     *            The mode used to merge the results of the object stores
     * @param acceptableClassNames
     *            Array of acceptable class names
     * @param filter
     *            Filter containing a list of properties to be pre-fetched along
     *            with the search-able classes
     * @return ClassDescriptionSet collection
     */
    public ClassDescriptionSet fetchSearchableClassDescriptions(ObjectStore[] objectStores, 
            MergeMode mergeMode, String[] acceptableClassNames, PropertyFilter filter) {
        if ((objectStores == null) || (objectStores.length < 1)) {
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStores");
        }

        if (filter != null) {
            setPropertyFilter(filter);
        }
        
        // The session and connection come from the first store only, which is why an empty array
        // is rejected above.
        Session session = SessionLocator.getSession(objectStores[0].getConnection());
        ObjectStoreImpl[] osi = new ObjectStoreImpl[objectStores.length];
        for (int lp = 0; lp < objectStores.length; lp++) {
            osi[lp] = (ObjectStoreImpl)objectStores[lp];
        }
        return session.getSearchMetadata((ConnectionImpl) objectStores[0].getConnection(), 
                osi, mergeMode, acceptableClassNames, filter);
    }
    
    /**
     * Fetches rows for a given stored search. The stored search is run on an
     * ObjectStore using a SearchTemplateParameters object to specify
     * additional template information.
     * 
     * @param objectStore
     *            The reference object store on which the stored search is run.
     * @param storedSearch
     *            The stored search definition.
     * @param fromClass
     *            The &quot;From&quot; clause for the stored search.
     * @param templateParameters
     *            The parameters to use with the stored search.
     * @param pageSize
     *            The maximum number of objects to return per page.
     * @param filter
     *            The filter used to control which properties are returned for
     *            objects that are prefetched into the cache.
     * @param continuable
     *            If TRUE, the collection returned is continuable.
     * @return The RepositoryRowSet object for the stored search.
     */
    final public RepositoryRowSet fetchRows(ObjectStore objectStore, StoredSearch storedSearch, String fromClass, 
            SearchTemplateParameters templateParameters, Integer pageSize, PropertyFilter filter, Boolean continuable) {
        // Both checks run before saveStoredSearchData, so a rejected call leaves the stored search
        // fields untouched. A null pageSize and a pageSize of 0 are both passed on unchanged.
        if (pageSize != null && pageSize.intValue() < 0)
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "pageSize");
        if (objectStore == null)
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStore");
        // Throws when storedSearch or fromClass is null. The check comes before any assignment, so
        // this object keeps its earlier search on failure, while a null templateParameters is
        // accepted.
        saveStoredSearchData(storedSearch, fromClass, templateParameters);
        // A null filter keeps any filter set by an earlier call on this object instead of clearing
        // it.
        if (filter != null) {
            setPropertyFilter(filter);
        }
        // A null flag means a collection that is not continuable.
        if (continuable == null) {
            continuable = Boolean.FALSE;
        }
        Session session = SessionLocator.getSession(objectStore.getConnection());
        return session.fetchRows((ConnectionImpl) objectStore.getConnection(), this, (ObjectStoreImpl) objectStore, pageSize, continuable, null);
    }
    
    /**
     * Fetches rows for a given stored search. The stored search is run on
     * several ObjectStores using a SearchTemplateParameters object to specify
     * additional template information.
     * 
     * @param objectStores
     *            The reference object stores on which the stored search is run.
     * @param storedSearch
     *            The stored search definition.
     * @param fromClass
     *            The &quot;From&quot; clause for the stored search.
     * @param templateParameters
     *            The parameters to use with the stored search.
     * @param mergeMode
     *            The mode used to merge the results of the object stores
     * @param pageSize
     *            The maximum number of objects to return per page.
     * @param filter
     *            The filter used to control which properties are returned for
     *            objects that are prefetched into the cache.
     * @param continuable
     *            If TRUE, the collection returned is continuable.
     * @return The RepositoryRowSet object for the stored search.
     */
    final public RepositoryRowSet fetchRows(ObjectStore[] objectStores, StoredSearch storedSearch, 
            String fromClass, SearchTemplateParameters templateParameters, 
            MergeMode mergeMode, Integer pageSize, PropertyFilter filter, Boolean continuable) {
        if (pageSize != null && pageSize.intValue() < 0) {
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "pageSize");
        }
        // An empty array is rejected because the session and connection come from the first store.
        if ((objectStores == null) || (objectStores.length < 1)) {
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStores");
        }
        
        saveStoredSearchData(storedSearch, fromClass, templateParameters);
        
        if (filter != null) {
            setPropertyFilter(filter);
        }
        
        if (continuable == null) {
            continuable = Boolean.FALSE;
        }
        
        // One session, taken from the first store's connection, serves every store. Each store
        // must be an ObjectStoreImpl, or the cast below throws ClassCastException.
        Session session = SessionLocator.getSession(objectStores[0].getConnection());
        ObjectStoreImpl[] osi = new ObjectStoreImpl[objectStores.length];
        for (int lp = 0; lp < objectStores.length; lp++) {
            osi[lp] = (ObjectStoreImpl)objectStores[lp];
        }
        return session.fetchRows((ConnectionImpl) objectStores[0].getConnection(), this,
                osi, mergeMode, pageSize, continuable, null);
    }
    
    /**
     * Fetches objects for a given stored search. The stored search is run on
     * an ObjectStore using a SearchTemplateParameters object to specify
     * additional template information.
     * 
     * @param objectStore
     *            The reference object store on which the stored search is run.
     * @param storedSearch
     *            The stored search definition.
     * @param fromClass
     *            The &quot;From&quot; clause for the stored search.
     * @param templateParameters
     *            The parameters to use with the stored search.
     * @param pageSize
     *            The maximum number of objects to return per page.
     * @param filter
     *            The filter used to control which properties are returned for
     *            objects that are prefetched into the cache.
     * @param continuable
     *            If TRUE, the collection returned is continuable.
     * @return The IndependentObjectSet object for the stored search.
     */
    final public IndependentObjectSet fetchObjects(ObjectStore objectStore, StoredSearch storedSearch, String fromClass, 
            SearchTemplateParameters templateParameters, Integer pageSize, PropertyFilter filter, Boolean continuable) {
        if (pageSize != null && pageSize.intValue() < 0)
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "pageSize");
        if (objectStore == null)
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStore");
        saveStoredSearchData(storedSearch, fromClass, templateParameters);
        if (filter != null) {
            setPropertyFilter(filter);
        }
        if (continuable == null) {
            continuable = Boolean.FALSE;
        }
        Session session = SessionLocator.getSession(objectStore.getConnection());
        return session.fetchObjects((ConnectionImpl) objectStore.getConnection(), this, (ObjectStoreImpl) objectStore, 
                pageSize, continuable, null);
    }

    /**
     * Fetches objects for a given stored search. The stored search is run on
     * several ObjectStores using a SearchTemplateParameters object to specify
     * additional template information.
     * 
     * @param objectStores
     *            The reference object stores on which the stored search is run.
     * @param storedSearch
     *            The stored search definition.
     * @param fromClass
     *            The &quot;From&quot; clause for the stored search.
     * @param templateParameters
     *            The parameters to use with the stored search.
     * @param mergeMode
     *            The mode used to merge the results of the object stores
     * @param pageSize
     *            The maximum number of objects to return per page.
     * @param filter
     *            The filter used to control which properties are returned for
     *            objects that are prefetched into the cache.
     * @param continuable
     *            If TRUE, the collection returned is continuable.
     * @return The IndependentObjectSet object for the stored search.
     */
    final public IndependentObjectSet fetchObjects(ObjectStore[] objectStores, StoredSearch storedSearch, 
            String fromClass, SearchTemplateParameters templateParameters, 
            MergeMode mergeMode, Integer pageSize, PropertyFilter filter, Boolean continuable) {
        if (pageSize != null && pageSize.intValue() < 0) {
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "pageSize");
        }
        if ((objectStores == null) || (objectStores.length < 1)) {
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStores");
        }
        
        saveStoredSearchData(storedSearch, fromClass, templateParameters);
        
        if (filter != null) {
            setPropertyFilter(filter);
        }
        
        if (continuable == null) {
            continuable = Boolean.FALSE;
        }
        
        Session session = SessionLocator.getSession(objectStores[0].getConnection());
        return session.fetchObjects((ConnectionImpl) objectStores[0].getConnection(), this,
                 objectStores, mergeMode, pageSize, continuable, null);
    }
    
    private final void saveStoredSearchData(StoredSearch storedSearch, String searchFromClass, 
            SearchTemplateParameters templateParameters) {
        // Both values are checked before any field changes, so a failed call never leaves a
        // half-saved search.
        if (storedSearch == null || searchFromClass == null)
            throw new EngineRuntimeException(ExceptionCode.API_SEARCH_REQUIRED_VALUES_NULL);
        searchObject = storedSearch.getObjectReference();
        fromClass = searchFromClass;
        templateData = templateParameters;
    }
    
    /**
     * The getter method.
     * @return value
     */
    public ObjectReference getSearchObject() {
        return searchObject;
    }
    
    /**
     * @return the fromClass
     */
    public final String getFromClass() {
        return fromClass;
    }

    /**
     * @return the templateData
     */
    public final SearchTemplateParameters getTemplateData() {
        return templateData;
    }

    /**
     * Sets the variables for the stored search.
     * @param searchObjectRef The ObjectReference of the stored search
     * @param searchFromClass The FROM clause for the search
     * @param templateParameters The search parameters - null if there are none
     */
    public final void setStoredSearch(ObjectReference searchObjectRef,
            String searchFromClass,
            SearchTemplateParameters templateParameters) {
        // The two fields are assigned before the null check. When the check fails they hold the
        // new values while templateData keeps its previous one.
        this.searchObject = searchObjectRef;
        this.fromClass = searchFromClass;
        if (searchObject != null && fromClass != null) {
            templateData = templateParameters;
        } else {
            throw new EngineRuntimeException(ExceptionCode.API_SEARCH_REQUIRED_VALUES_NULL);
        }
    }
    
    /**
     * The standard toString method
     * @return the string
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append(super.toString());
        sb.append(" Class=");
        sb.append(getClass().getName());
        sb.append(" ObjectReference=");
        sb.append(searchObject);
        sb.append(" FromClass=");
        sb.append(fromClass);
        return sb.toString();
    }

    /**
     * Gets the stream type.
     * @return stream type
     */
    @Override
    public short getStreamType() {
        return 14;
    }

    /**
     * Puts the search data for the stored search.
     * @param s The stream to write to.
     * @throws IOException  exception
     */
    @Override
    public void putStreamValue(DelegateOutputStream s) throws IOException {
        write(s);
    }

    /**
     * Reads the stored search data from the stream
     * @param s The stream to read from.
     * @param connection This value is ignored.
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    @Override
    public void deserializeValue(DelegateInputStream s, Connection connection) throws IOException, ClassNotFoundException {
        // The stream layout is fully described by read() and write(); the connection plays no part
        // in it.
        read(s);
    }
    
    /**
     * Reads the data for this object from the stream.
     * @param s the input stream
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private void read(DelegateInputStream s) throws IOException, ClassNotFoundException {
        Integer maxRecords = null;
        // Fields are read in exactly the order write() puts them: object reference, from class,
        // version selection, maximum records, select list, folders, select properties, subclasses,
        // where properties, content. Adding or moving a field means changing both methods
        // together.
        searchObject = (ObjectReference) s.readObject();
        fromClass = (String) s.readObject();
        
        // Read the data from the stream and build a search template parameters object.
        String vs = getString(s);
        VersionSelection versionSelection = null;
        // Matching ignores case, and any other non-empty name falls through to RELEASED_VERSION,
        // so a mistyped value still yields a selection rather than null. An empty string has
        // already been turned into null by getString.
        if (vs != null) {
            if (vs.equalsIgnoreCase(VersionSelection.ALL_VERSIONS.toString())) {
                versionSelection = VersionSelection.ALL_VERSIONS;
            } else if (vs.equalsIgnoreCase(VersionSelection.CURRENT_VERSION.toString())) {
                versionSelection = VersionSelection.CURRENT_VERSION;
            } else {
                versionSelection = VersionSelection.RELEASED_VERSION;
            }
        }
        
        int value = s.readInt();
        // -1 is the marker for an unset maximum, so a stored maximum of -1 reads back as null. For
        // example, 500 comes back as 500, while a null maximum is written as -1 and returns null.
        if (value != MAX_RECORDS_NOT_DEFINED) {
            maxRecords = new Integer(value);
        }
        
        // Get the selection string list
        List<String> selectList = readStringList(s);
        
        // Get the folders
        List<SearchTemplateFolder> folders = readFolders(s);
        
        // Get the list of select properties
        List<SearchTemplateSelectProperty> selectProps = readSelectProps(s);
        
        // Get the list of subclasses
        List<SearchTemplateSubclass> subclasses = readSubclasses(s);
        
        // Get the list of where properties
        List<SearchTemplateWhereProperty> whereProps = readWhereProps(s);
        
        // Get the content information. 
        SearchTemplateContent content = 
            readContent(s);
        
        // templateData is rebuilt only when at least one part came back defined. When every part
        // is absent the field keeps whatever value it had before read() ran; it is not reset to
        // null.
        if (maxRecords != null ||
            versionSelection != null ||
            selectList != null ||
            folders != null ||
            selectProps != null ||
            subclasses != null ||
            whereProps != null ||
            content != null) {
            templateData = new SearchTemplateParameters();
            templateData.setMaximumRecords(maxRecords);
            templateData.setAugmentedSelectList(selectList);
            templateData.setContent(content);
            templateData.setFolders(folders);
            templateData.setSelectProperties(selectProps);
            templateData.setSubclasses(subclasses);
            templateData.setVersionSelection(versionSelection);
            templateData.setWhereProperties(whereProps);
        }
    }
    
    /**
     * Writes the data for this object to the stream.
     *
     * @param s
     *            The stream to write.
     * @throws IOException  exception
     */
    private void write(DelegateOutputStream s) throws IOException {
        String versionSelection = null;
        // Starts at the unset marker so a missing templateData or a null maximum writes -1, which
        // read() turns back into null.
        Integer maxRecords = MAX_RECORDS_NOT_DEFINED;
        List<String> selectList = null;
        List<SearchTemplateFolder> folders = null;
        List<SearchTemplateSelectProperty> selectProps = null;
        List<SearchTemplateSubclass> subclasses = null;
        List<SearchTemplateWhereProperty> whereProps = null;
        SearchTemplateContent content = null;
        
        // With no templateData every optional part is written as undefined, and read() then leaves
        // templateData unset.
        if (templateData != null) {
            if (templateData.getMaximumRecords() != null) {
                maxRecords = templateData.getMaximumRecords();
            }
            if (templateData.getVersionSelection() != null) {
                versionSelection = templateData.getVersionSelection().toString();
            }
            selectList = templateData.getAugmentedSelectList();
            folders = templateData.getFolders();
            selectProps = templateData.getSelectProperties();
            subclasses = templateData.getSubclasses();
            whereProps = templateData.getWhereProperties();
            content = templateData.getContent();
        }
        s.writeBoolean((this == null));
        s.writeObject(searchObject);
        s.writeObject(fromClass);
        writeString(s, versionSelection);
        s.writeInt(maxRecords);
        writeStringList(s, selectList);
        writeFolders(s, folders);
        writeSelectProps(s, selectProps);
        writeSubclasses(s, subclasses);
        writeWhereProps(s, whereProps);
        writeContent(s, content);
    }
    
    /**
     * Read the content header information from the stream.
     * @param s The stream to write to.
     * @return The search template content.
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private SearchTemplateContent readContent(DelegateInputStream s) throws IOException, ClassNotFoundException {
        SearchTemplateContent c = null;
        int contentDefined = s.readInt();
        // Only the CONTENT_DEFINED marker (0) opens a content block. Any other value, including
        // CONTENT_NOT_DEFINED (-1), means nothing else was written for content.
        if (contentDefined == CONTENT_DEFINED) {
            c = new SearchTemplateContent();
            c.setRank(getBoolean(s));
            c.setSummary(getBoolean(s));
            int size = s.readInt();
            // A count of zero leaves the content items unset, so a null or empty item list is read
            // back as unset.
            if (size > 0) {
                List<SearchTemplateContentItem> items = new ArrayList<SearchTemplateContentItem>();
                for (int ix = 0; ix < size; ix++) {
                    SearchTemplateContentItem item = new SearchTemplateContentItem();
                    item.setExcludeFromQuery(getBoolean(s));
                    String val = getString(s);
                    GroupAction ga = null;
                    if (val != null) {
                        // The lookup is an exact, case-sensitive match on the name written by
                        // writeContent. An unknown name gives a null group action rather than an
                        // error, unlike the other enums read here, which fall back to a default.
                        ga = groupActionMap.get(val);
                    }
                    item.setGroupAction(ga );
                    item.setItemId(getString(s));
                    val = getString(s);
                    RequiredState rs = null;
                    // Ignores case; any name other than PROHIBITED or REQUIRED becomes NONE.
                    if (val != null) {
                        if (val.equalsIgnoreCase(RequiredState.PROHIBITED.toString())) {
                            rs = RequiredState.PROHIBITED;
                        } else if (val.equalsIgnoreCase(RequiredState.REQUIRED.toString())) {
                            rs = RequiredState.REQUIRED;
                        } else {
                            rs = RequiredState.NONE;
                        }
                    }
                    item.setRequiredState(rs);
                    val = getString(s);
                    SearchModifier sm = null;
                    // Ignores case; any name other than BOOST or FUZZY becomes PROXIMITY.
                    if (val != null) {
                        if (val.equalsIgnoreCase(SearchModifier.BOOST.toString())) {
                            sm = SearchModifier.BOOST;
                        } else if (val.equalsIgnoreCase(SearchModifier.FUZZY.toString())) {
                            sm = SearchModifier.FUZZY;
                        } else {
                            sm = SearchModifier.PROXIMITY;
                        }
                    }
                    item.setSearchModifier(sm);
                    // A null range was written as an empty string and reads back as null.
                    item.setSearchModifierRange(getDouble(s));

                    // Read the text search item data
                    List<String> itemData = readStringList(s);
                    // A null or empty list of item data reads back as null.
                    item.setItemData(itemData);
                    items.add(item);
                }
                c.setContentItems(items);
            }
        }
        return c;
    }
    
    /**
     * Write the header information for the template content.
     * @param s The stream to write to.
     * @param c The content information to write to the stream.
     * @throws IOException  exception
     */
    private void writeContent(DelegateOutputStream s, SearchTemplateContent c) throws IOException {
        // The marker goes first so readContent knows whether rank, summary and items follow. A
        // null content writes only this int.
        int contentDefined = (c == null) ? CONTENT_NOT_DEFINED : CONTENT_DEFINED;
        s.writeInt(contentDefined);
        if (c != null) {
            writeBoolean(s, c.getRank());
            writeBoolean(s, c.getSummary());
            List<SearchTemplateContentItem> items = c.getContentItems();
            // A null item list is written as a count of 0, the same as an empty list; the reader
            // cannot tell them apart.
            if (items == null) {
                s.writeInt(0);
            } else {
                int size = items.size();
                // Each item writes, in order: exclude flag, group action, item id, required state,
                // modifier, range and data list. readContent reads the same sequence.
                s.writeInt(size);
                for (int ix = 0; ix < size; ix++) {
                    SearchTemplateContentItem item = items.get(ix);
                    writeBoolean(s, item.getExcludeFromQuery());
                    GroupAction ga = item.getGroupAction();
                    String val = null;
                    if (ga != null) {
                        val =  ga.toString();
                    }
                    writeString(s, val);
                    writeString(s, item.getItemId());
                    RequiredState rs = item.getRequiredState();
                    val = null;
                    if (rs != null) {
                        val = rs.toString();
                    }
                    writeString(s, val);
                    SearchModifier sm = item.getSearchModifier();
                    val = null;
                    if (sm != null) {
                        val = sm.toString();
                    }
                    writeString(s, val);
                    writeDouble(s, item.getSearchModifierRange());
                    List<String> data = item.getItemData();
                    writeStringList(s, data);
                }
            }
        }
    }
    
    /**
     * Write the template where properties to the stream.
     * @param s The stream to write to.
     * @param list The list of where properties to write.
     * @throws IOException  exception
     */
    private void writeWhereProps(DelegateOutputStream s, List<SearchTemplateWhereProperty> list) throws IOException {
        // A null list and an empty list both write a count of 0. Each element then writes exactly
        // three strings, the same number readWhereProps reads.
        if (list == null) {
            s.writeInt(0);
        } else {
            int size = list.size();
            s.writeInt(size);
            for (int ix = 0; ix < size; ix++) {
                SearchTemplateWhereProperty c = list.get(ix);
                writeBoolean(s, c.getExcludeFromQuery());
                writeString(s, c.getItemId());
                writeString(s, c.getLiteral());
            }
        }
    }
    
    /**
     * Read the template where properties from the stream and build a List
     * of SearchTemplateWhereProperty objects.
     * @param s The stream to read from.
     * @return The list of SearchTemplateWhereProperty objects.
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private List<SearchTemplateWhereProperty> readWhereProps(DelegateInputStream s) throws IOException, ClassNotFoundException {
        List<SearchTemplateWhereProperty> list=null;
        int size = s.readInt();
        // A count of zero or less returns null rather than an empty list. An empty list that was
        // written therefore comes back as null, and the same holds for the other list readers.
        if (size > 0) {
            list = new ArrayList<SearchTemplateWhereProperty>();
            for (int ix = 0; ix < size; ix++) {
                SearchTemplateWhereProperty p = new SearchTemplateWhereProperty();
                p.setExcludeFromQuery(getBoolean(s));
                p.setItemId(getString(s));
                p.setLiteral(getString(s));
                list.add(p);
            }
        }
        return list;
    }
    
    /**
     * Write the template subclasses to the stream. 
     * @param s The stream to write to.
     * @param list The list of subclasses to write.
     * @throws IOException  exception
     */
    private void writeSubclasses(DelegateOutputStream s, List<SearchTemplateSubclass> list) throws IOException {
        // Each subclass writes four values in the order readSubclasses reads them: exclude flag,
        // item id, include flag, symbolic name.
        if (list == null) {
            s.writeInt(0);
        } else {
            int size = list.size();
            s.writeInt(size);
            for (int ix = 0; ix < size; ix++) {
                SearchTemplateSubclass c = list.get(ix);
                writeBoolean(s, c.getExcludeFromQuery());
                writeString(s, c.getItemId());
                writeBoolean(s, c.getIncludeSubclasses());
                writeString(s, c.getSymbolicName());
            }
        }
    }

    /**
     * Read the template subclasses from the stream and build a List
     * of SearchTemplateSubclass objects.
     * @param s The stream to read from.
     * @return The list of SearchTemplateSubclass objects.
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private List<SearchTemplateSubclass> readSubclasses(DelegateInputStream s) throws IOException, ClassNotFoundException {
        List<SearchTemplateSubclass> list=null;
        int size = s.readInt();
        if (size > 0) {
            list = new ArrayList<SearchTemplateSubclass>();
            for (int ix = 0; ix < size; ix++) {
                SearchTemplateSubclass p = new SearchTemplateSubclass();
                p.setExcludeFromQuery(getBoolean(s));
                p.setItemId(getString(s));
                p.setIncludeSubclasses(getBoolean(s));
                p.setSymbolicName(getString(s));
                list.add(p);
            }
        }
        return list;
    }
    
    /**
     * Write the template select properties to the stream.
     * @param s The stream to write to.
     * @param list The list of select properties to write.
     * @throws IOException  exception
     */
    private void writeSelectProps(DelegateOutputStream s, List<SearchTemplateSelectProperty> list) throws IOException {
        // Each select property writes five strings in the order readSelectProps reads them.
        if (list == null) {
            s.writeInt(0);
        } else {
            int size = list.size();
            s.writeInt(size);
            for (int ix = 0; ix < size; ix++) {
                SearchTemplateSelectProperty p = list.get(ix);
                writeBoolean(s, p.getExcludeFromQuery());
                writeString(s, p.getItemId());
                writeInteger(s, p.getSortLevel());
                SortOrder so = p.getSortOrder();
                // A null sort order is written as an empty string. getString reads that back as
                // null, so null survives the round trip, while NONE is written by name and comes
                // back as NONE.
                String val = (so == null) ? "" : so.toString();
                writeString(s, val);
                writeString(s, p.getSymbolicName());
            }
        }
    }
    
    /**
     * Read the template select properties from the stream and build a List
     * of SearchTemplateSelectProperty objects.
     * @param s The stream to read from.
     * @return The list of SearchTemplateSelectProperty objects.
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private List<SearchTemplateSelectProperty> readSelectProps(DelegateInputStream s) throws IOException, ClassNotFoundException {
        List<SearchTemplateSelectProperty> list = null;
        int size = s.readInt();
        if (size > 0) {
            list = new ArrayList<SearchTemplateSelectProperty>();
            for (int ix = 0; ix < size; ix++) {
                SearchTemplateSelectProperty p = new SearchTemplateSelectProperty();
                p.setExcludeFromQuery(getBoolean(s));
                p.setItemId(getString(s));
                p.setSortLevel(getInteger(s));
                String val = getString(s);
                SortOrder so = null;
                // Ignores case; any name other than ASCENDING or DESCENDING becomes NONE.
                if (val != null) {
                    if (val.equalsIgnoreCase(SortOrder.ASCENDING.toString())) {
                        so = SortOrder.ASCENDING;
                    } else if (val.equalsIgnoreCase(SortOrder.DESCENDING.toString())) {
                        so = SortOrder.DESCENDING;
                    } else {
                        so = SortOrder.NONE;
                    }
                }
                p.setSortOrder(so);
                p.setSymbolicName(getString(s));
                list.add(p);
            }
        }
        return list;
    }
    
    /**
     * Write the list of template folders to the stream.
     * @param s The stream to write to.
     * @param list The list of folders to write.
     * @throws IOException  exception
     */
    private void writeFolders(DelegateOutputStream s, List<SearchTemplateFolder> list) throws IOException {
        if (list == null) {
            s.writeInt(0);
        } else {
            int size = list.size();
            s.writeInt(size);
            for (int ix = 0; ix < size; ix++) {
                SearchTemplateFolder f = list.get(ix);
                writeBoolean(s, f.getExcludeFromQuery());
                writeString(s, f.getItemId());
                Folder folderObj = f.getFolder();
                if (folderObj != null) {
                    // Only the id and object store are carried into the stream. The local variable
                    // is replaced by a bare instance while the caller's SearchTemplateFolder keeps
                    // its original folder object. Id and ObjectStore are refreshed first so the
                    // two getters below have values.
                    folderObj.refresh(new String[] { "Id", "ObjectStore" });
                    // Replace the folder with a bare instance holding only its object store and id
                    folderObj = Factory.Folder.getInstance(folderObj.getObjectStore(), null, folderObj.get_Id());
                }
                // This short precedes every folder entry, including a null folder. readFolders
                // reads the entry through getObject, so the two must stay paired.
                s.writeShort(2);
                s.putEngineObject((EngineObjectImpl) folderObj);
                writeBoolean(s, f.getSearchSubFolders());
            }
        }
    }

    /**
     * Read the folders from the stream and build a List of SearchTemplateFolder
     * objects which are returned.
     * @param s The stream to read from.
     * @return The list of SearchTemplateFolder objects extracted from the stream.
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private List<SearchTemplateFolder> readFolders(DelegateInputStream s) throws IOException, ClassNotFoundException {
        List<SearchTemplateFolder> list = null;
        int size = s.readInt();
        if (size > 0) {
            list = new ArrayList<SearchTemplateFolder>();
            for (int ix = 0; ix < size; ix++) {
                SearchTemplateFolder f = new SearchTemplateFolder();
                f.setExcludeFromQuery(getBoolean(s));
                f.setItemId(getString(s));
                // Reads the entry written by putEngineObject in writeFolders; the order of exclude
                // flag, item id, folder and subfolder flag must match.
                Folder folderObj = (Folder) s.getObject();
                f.setFolder(folderObj);
                f.setSearchSubFolders(getBoolean(s));
                list.add(f);
            }
        }
        return list;
    }
    
    /**
     * Write the boolean value into the stream as a String. 
     * @param s The stream to write the data into
     * @param b The Boolean object.
     * @throws IOException  exception
     */
    private void writeBoolean(DelegateOutputStream s, Boolean b) throws IOException {
        String val;
        if (b == null) {
            // A null value is written as an empty string because getBoolean treats the empty
            // string as null.
            val = "";
        } else {
            val = b.toString();
        }
        s.writeObject(val);
    }
    
    /**
     * Write a string into the stream. If null, write and empty string
     * @param s The stream to write into
     * @param val The string value
     * @throws IOException  exception
     */
    private void writeString(DelegateOutputStream s, String val) throws IOException {
        // Null becomes an empty string so the reader always finds a String object; getString maps
        // it back to null.
        if (val == null) {
            val = "";
        } 
        s.writeObject(val);
    }
    
    /**
     * Write an Id into the stream as a String.
     * @param s The stream to write into
     * @param id The id as an Id object
     * @throws IOException  exception
     */
    private void writeId(DelegateOutputStream s, Id id) throws IOException {
        String val = null;
        if (id == null) {
            val = "";
        } else {
            val =  id.toString();
        }
        s.writeObject(val);
    }

    /**
     * Write an Integer into the stream as a String.
     * @param s The stream to write into
     * @param i The Integer value
     * @throws IOException  exception
     */
    private void writeInteger(ObjectOutputStream s, Integer i) throws IOException {
        String val = null;
        if (i == null) {
            val = "";
        } else {
            val = i.toString();
        }
        s.writeObject(val);
    }
    
    /**
     * Write a Double into the stream as a String.
     * @param s The stream to write into
     * @param i The Double value
     * @throws IOException  exception
     */
    private void writeDouble(ObjectOutputStream s, Double i) throws IOException {
        String val = null;
        if (i == null) {
            val = "";
        } else {
            val = i.toString();
        }
        s.writeObject(val);
    }
    
    /**
     * Get a boolean from the stream.
     * @param s The stream to extract the value from.
     * @return The value
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private Boolean getBoolean(DelegateInputStream s) throws IOException, ClassNotFoundException {
        Boolean b = null;
        String val =  (String)s.readObject();
        if (val != null && val.length() > 0) {
            // Any non-empty text other than "true" (case ignored) yields Boolean.FALSE, so only an
            // empty string gives back null.
            b = new Boolean(val);
        }
        return b;
    }
    
    /**
     * Get an Integer from the stream.
     * @param s The stream to extract the value from.
     * @return The value
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private Integer getInteger(DelegateInputStream s) throws IOException, ClassNotFoundException {
        Integer i = null;
        String val =  (String)s.readObject();
        if (val != null && val.length() > 0) {
            // Non-numeric text throws NumberFormatException out of the read instead of yielding
            // null.
            i = new Integer(val);
        }
        return i;
    }
    
    /**
     * Get a String from the stream.
     * @param s The stream to extract the value from.
     * @return The value
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private String getString(DelegateInputStream s) throws IOException, ClassNotFoundException {
        String val =  (String) s.readObject();
        // An empty string is the null marker used by the write helpers, so it maps back to null. A
        // genuinely empty value cannot survive a round trip.
        if (val != null && val.length() == 0) {
            val = null;
        }
        return val;
    }
    
    /**
     * Get a Double from the stream.
     * @param s The stream to extract the value from.
     * @return The value
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private Double getDouble(DelegateInputStream s) throws IOException, ClassNotFoundException {
        Double d = null;
        String val =  (String)s.readObject();
        if (val != null && val.length() > 0) {
            // Non-numeric text throws NumberFormatException; an empty string stands for a null
            // value.
            d = new Double(val);
        }
        return d;
    }
    
    /**
     * Write a list of strings into the stream.
     * @param s The stream to write to.
     * @param list The list to write.
     * @throws IOException  exception
     */
    private void writeStringList(DelegateOutputStream s, List<String> list) throws IOException {
        if ( list == null) {
            s.writeInt(0);
        } else {
            int size = list.size();
            s.writeInt(size);
            for (int ix = 0; ix < size; ix++) {
                String val = list.get(ix);
                writeString(s, val);
            }
        }
    }
    
    /**
     * Reads a list of strings from the stream and returns them as a List
     * of String objects.
     * @param s The stream to read from
     * @return the list
     * @throws IOException  exception
     * @throws ClassNotFoundException  exception
     */
    private List<String> readStringList(DelegateInputStream s) throws IOException, ClassNotFoundException {
        List<String> list = null;
        int size = s.readInt();
        if ( size > 0) {
            list = new ArrayList<String>();
            for (int ix = 0; ix < size; ix++) {
                // Elements are taken as written, without the empty-to-null mapping that getString
                // applies.
                String val = (String) s.readObject();
                list.add(val);
            }
        }
        return list;
    }
}
