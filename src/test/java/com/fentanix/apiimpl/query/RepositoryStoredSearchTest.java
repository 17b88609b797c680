/*
 * Checks that a RepositoryStoredSearch written with putStreamValue reads back with
 * deserializeValue to the same stored search reference, from-class and template parameters. dump
 * turns a template into a string by calling its public getters reflectively, sorted by name and
 * going down into nested lists and parts. That lets two templates be compared field by field
 * without relying on an equals method. Two templates are tried: one with every part filled in, and
 * one with only a version selection.
 */
package com.fentanix.apiimpl.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fentanix.api.constants.*;
import com.fentanix.api.query.*;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.util.DelegateInputStream;
import com.fentanix.apiimpl.util.DelegateOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class RepositoryStoredSearchTest {

    /** The template's getters, by name, down through its lists and parts. */
    private static String dump(Object o) throws Exception {
        // Lists are dumped element by element in their own order, each followed by ';', so order
        // and length both count.
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (List)o)
                sb.append(dump(e)).append(';');
            return sb.append(']').toString();
        }
        // null and any object outside the com.fentanix.api.query package are printed with
        // String.valueOf and not opened further.
        if (o == null || !o.getClass().getName().startsWith("com.fentanix.api.query."))
            return String.valueOf(o);
        // The TreeMap sorts by getter name, so the order getMethods returns them in does not
        // change the string.
        TreeMap<String, String> m = new TreeMap<>();
        // Public getters that take no arguments, except those declared by Object such as getClass;
        // each result is dumped again, e.g. a content item gives {getItemData=[alpha;beta;],
        // getItemId=c1, ...}.
        for (Method g : o.getClass().getMethods())
            if (g.getName().startsWith("get") && g.getParameterCount() == 0 && g.getDeclaringClass() != Object.class)
                m.put(g.getName(), dump(g.invoke(o)));
        return m.toString();
    }

    private static SearchTemplateParameters template() {
        // Every setter of each part is given a value, so a field lost in writing or reading
        // changes the dump.
        SearchTemplateContentItem item = new SearchTemplateContentItem();
        item.setExcludeFromQuery(Boolean.FALSE);
        item.setGroupAction(GroupAction.NEAR);
        item.setItemId("c1");
        item.setRequiredState(RequiredState.REQUIRED);
        item.setSearchModifier(SearchModifier.FUZZY);
        item.setSearchModifierRange(Double.valueOf(2.5));
        item.setItemData(Arrays.asList("alpha", "beta"));
        SearchTemplateContent content = new SearchTemplateContent();
        content.setRank(Boolean.TRUE);
        content.setSummary(Boolean.FALSE);
        content.setContentItems(Arrays.asList(item));
        // A folder object would be refreshed from the engine when written; the entry's other fields travel alone
        SearchTemplateFolder folder = new SearchTemplateFolder();
        folder.setExcludeFromQuery(Boolean.TRUE);
        folder.setItemId("f1");
        folder.setSearchSubFolders(Boolean.TRUE);
        SearchTemplateSelectProperty select = new SearchTemplateSelectProperty();
        select.setExcludeFromQuery(Boolean.FALSE);
        select.setItemId("s1");
        select.setSortLevel(Integer.valueOf(1));
        select.setSortOrder(SortOrder.DESCENDING);
        select.setSymbolicName("DocumentTitle");
        SearchTemplateSubclass sub = new SearchTemplateSubclass();
        sub.setExcludeFromQuery(Boolean.FALSE);
        sub.setItemId("k1");
        sub.setIncludeSubclasses(Boolean.TRUE);
        sub.setSymbolicName("Invoice");
        // The where entry has no symbolic name set, only its exclusion flag, Id and literal.
        SearchTemplateWhereProperty where = new SearchTemplateWhereProperty();
        where.setExcludeFromQuery(Boolean.TRUE);
        where.setItemId("w1");
        where.setLiteral("'x'");
        SearchTemplateParameters p = new SearchTemplateParameters();
        p.setVersionSelection(VersionSelection.CURRENT_VERSION);
        p.setMaximumRecords(Integer.valueOf(50));
        p.setAugmentedSelectList(Arrays.asList("Id", "Creator"));
        p.setContent(content);
        p.setFolders(Arrays.asList(folder));
        p.setSelectProperties(Arrays.asList(select));
        p.setSubclasses(Arrays.asList(sub));
        p.setWhereProperties(Arrays.asList(where));
        return p;
    }

    @Test
    void templateParametersSurviveWriteAndRead() throws Exception {
        // The full template: content, folders, select, subclass and where parts together.
        writeAndRead(template());
        // a version selection alone still makes a template
        SearchTemplateParameters versionOnly = new SearchTemplateParameters();
        versionOnly.setVersionSelection(VersionSelection.ALL_VERSIONS);
        writeAndRead(versionOnly);
    }

    private static void writeAndRead(SearchTemplateParameters template) throws Exception {
        // A global reference to store OS1 and a repository reference to a StoredSearch inside it,
        // which the value writes out with the template.
        GlobalIdentity os = ObjectFactory.getGlobalReference("ObjectStore", "OS1");
        RepositoryStoredSearch written = new RepositoryStoredSearch();
        written.setStoredSearch(ObjectFactory.getRepositoryReference("StoredSearch", os, "{5}"), "Document",
                template);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before its bytes are copied ensures everything written is in the
        // array.
        try (DelegateOutputStream out = new DelegateOutputStream(bytes)) {
            written.putStreamValue(out);
        }
        RepositoryStoredSearch read = new RepositoryStoredSearch();
        try (DelegateInputStream in = new DelegateInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertFalse(in.readBoolean()); // the null marker the value writes ahead of itself
            // Reads the rest of the value after the marker; the second argument is null here.
            read.deserializeValue(in, null);
        }
        // The search references are compared by their string forms.
        assertEquals(written.getSearchObject().toString(), read.getSearchObject().toString());
        assertEquals("Document", read.getFromClass());
        assertEquals(dump(written.getTemplateData()), dump(read.getTemplateData()));
    }
}
