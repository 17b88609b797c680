/*
 * Runs SQL searches, stored searches and searchable class description fetches against the engine
 * from EngineTestSupport. Each search test first saves its documents in one batch through save,
 * then reads a property from every returned row or object with values. values works the same for a
 * plain list and for a paged set. Searches run over one store and over the same store given twice,
 * with a merge mode, and the results must match. Row paging follows continuations until none is
 * left.
 */
package com.fentanix.apiimpl.query;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchTemplateParameters;
import com.fentanix.api.query.SearchTemplateSelectProperty;
import com.fentanix.apiimpl.EngineTestSupport;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.RepositoryRowCollectionImpl;
import com.fentanix.apiimpl.core.BatchItemHandleImpl;
import com.fentanix.apiimpl.core.DispatchEntries;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.StoredSearchImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.IdGen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** End to end: searches and search metadata against the stand-in engine. */
class SearchJobsTest extends EngineTestSupport {

    /** Saves, in one batch, a document per title and then the given objects; gives the documents' Ids. */
    private List<String> save(String titles, IndependentlyPersistableObjectImpl... more) {
        // All documents, then the extra objects, go out in one executeChanges with NO_REFRESH; the
        // Ids returned are those set locally by createObject, in title order.
        List<BatchItemHandleImpl> batch = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (String title : titles.split(" ")) {
            IndependentlyPersistableObjectImpl d = (IndependentlyPersistableObjectImpl)DispatchEntries.createObject(os,
                    "Document", IdGen.createId());
            d.getProperties().putValue("DocumentTitle", title);
            batch.add(new BatchItemHandleImpl(d, null));
            ids.add(d.getObjectId().toString());
        }
        for (IndependentlyPersistableObjectImpl o : more)
            batch.add(new BatchItemHandleImpl(o, null));
        session.executeChanges(conn, RefreshMode.NO_REFRESH, batch.toArray(new BatchItemHandleImpl[0]));
        return ids;
    }

    private static Properties props(Object o) {
        // A RepositoryRow gives its row properties; anything else is taken to be an engine object.
        return o instanceof RepositoryRow ? ((RepositoryRow)o).getProperties() : ((EngineObjectImpl)o).getProperties();
    }

    /** The property's value in each row or object of a list, or of a set through all its pages; as strings. */
    private static List<String> values(Object rows, String property) {
        List<String> l = new ArrayList<>();
        // A set's iterator goes through all its pages, while a list gives only the rows it already
        // holds.
        Iterator<?> it = rows instanceof List ? ((List<?>)rows).iterator() : ((AbstractEngineSet)rows).iterator();
        while (it.hasNext())
            l.add(String.valueOf(((PropertyImpl)props(it.next()).get(property)).getObjectValue()));
        return l;
    }

    @Test
    void sqlSearchRowsAndObjectsOverOneAndTwoStoresPagingAndPrincipals() {
        // Titles a b c b d: the two "b" documents are the second and fourth saved, indices 1 and
        // 3.
        List<String> ids = save("a b c b d");
        List<String> bs = Arrays.asList(ids.get(1), ids.get(3));
        SearchSQL sql = new SearchSQL("SELECT d.Id, d.DocumentTitle FROM Document d WITH INCLUDESUBCLASSES"
                + " WHERE d.DocumentTitle = 'b' AND d.Creator = 'alice'");
        for (ObjectStore[] stores : new ObjectStore[][] { { os }, { os, os } }) {
            // A merge mode is given only for two stores; the same store twice under INTERSECTION
            // must still give the two "b" documents.
            MergeMode merge = stores.length > 1 ? MergeMode.INTERSECTION : null;
            assertEquals(bs, values(new RepositorySearch().fetchRows(stores, sql, merge, null, null, null), "Id"));
            assertEquals(bs, values(new RepositorySearch().fetchObjects(stores, sql, merge, null, null, null), "Id"));
        }

        // Two rows a page, each next page fetched with the continuation of the one before
        RepositoryRowCollectionImpl page = (RepositoryRowCollectionImpl)new RepositorySearch().fetchRows(
                new ObjectStore[] { os }, new SearchSQL("SELECT DocumentTitle FROM Document ORDER BY DocumentTitle"),
                null, 2, null, Boolean.TRUE);
        List<List<String>> pages = new ArrayList<>(List.of(values(page.getList(), "DocumentTitle")));
        // The size check stops the loop after four pages if the continuation never runs out.
        while (page.getPaging().getContinuation() != null && pages.size() < 4) {
            page = ((SearchRowPaging)page.getPaging()).nextPage();
            pages.add(values(page.getList(), "DocumentTitle"));
        }
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("b", "c"), Arrays.asList("d")), pages);

        // The principal search for "AL" on the domain finds only alice.
        assertEquals(Arrays.asList("alice"),
                values(session.fetchRows(conn, domain, new PrincipalSearch("AL"), null, false, null), "Name"));
    }

    @Test
    void storedSearchRunsItsFromClassUnderTheTemplateParameters() {
        // The stored search is given a title and saved in the same batch as the three documents a,
        // b and c.
        StoredSearchImpl stored = (StoredSearchImpl)DispatchEntries.createObject(os, "StoredSearch", IdGen.createId());
        stored.getProperties().putValue("DocumentTitle", "the search");
        save("a b c", stored);
        SearchTemplateSelectProperty title = new SearchTemplateSelectProperty();
        title.setSymbolicName("DocumentTitle");
        SearchTemplateParameters p = new SearchTemplateParameters();
        // The template caps the search at two records and selects only DocumentTitle, so rows hold
        // a and b and no Id.
        p.setMaximumRecords(2);
        p.setSelectProperties(Arrays.asList(title));

        RepositoryRowCollectionImpl rows = (RepositoryRowCollectionImpl)new RepositoryStoredSearch().fetchRows(os,
                stored, "Document", p, null, null, null);
        assertEquals(Arrays.asList("a", "b"), values(rows, "DocumentTitle"));
        assertFalse(props(rows.getList().get(0)).isPropertyPresent("Id"));
        // The same stored search over the store given twice, merged with UNION, still yields a and
        // b.
        Object objects = new RepositoryStoredSearch().fetchObjects(new ObjectStore[] { os, os }, stored, "Document",
                p, MergeMode.UNION, null, null, null);
        assertEquals(Arrays.asList("a", "b"), values(objects, "DocumentTitle"));
    }

    @Test
    void searchableClassDescriptionsOfOneStoreAndOfTwo() {
        String[] names = { "Folder", "Document" };
        RepositoryStoredSearch s = new RepositoryStoredSearch();
        // One store, then the store twice merged with UNION; both must find descriptions named
        // Folder and Document.
        for (Object set : new Object[] { s.fetchSearchableClassDescriptions(os, names, null),
                s.fetchSearchableClassDescriptions(new ObjectStore[] { os, os }, MergeMode.UNION, names, null) }) {
            List<String> found = values(set, "Name");
            // Sorted before comparing, so the order the engine lists the classes in does not
            // matter.
            found.sort(null);
            assertEquals(Arrays.asList("Document", "Folder"), found);
        }
    }
}
