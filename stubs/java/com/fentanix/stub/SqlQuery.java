/*
 * Stand-in for the engine's SQL processing, for InMemoryEngine: parses the small SQL the project sends,
 * SELECT columns FROM class [alias] [WITH INCLUDESUBCLASSES] [WHERE ...] [ORDER BY column, ...]. WHERE takes AND,
 * parentheses and property = value; values are 'strings', {Ids} and Object(...) (an object by Id or path). Subclasses
 * are always included. Syntax errors are RETRIEVE_SQL_SYNTAX_ERROR.
 */
package com.fentanix.stub;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlQuery {

    /** What the query needs of the rows it runs over. */
    interface Rows {
        /** The value of a property of the row; an object value is given as its Id. */
        Object value(Object row, String property);

        /** The Id of the object an Object(...) value names, by Id or path; null if there is none. */
        Id resolve(String identity);
    }

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\{[0-9A-Fa-f-]+\\}|[=(),]"
            + "|[A-Za-z_][\\w.]*)");
    private static final Object NO_OBJECT = new Object();

    final List<String> columns = new ArrayList<String>();
    final String fromClass;
    private final List<String> tokens = new ArrayList<String>();
    private final List<String> orderBy = new ArrayList<String>();
    private final Rows rows;
    private Predicate<Object> where = r -> true;
    private int pos;

    SqlQuery(String sql, Rows rows) {
        this.rows = rows;
        final Matcher m = TOKEN.matcher(sql);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (sql.substring(end).trim().length() > 0) {
            throw syntax(sql.substring(end).trim());
        }
        expect("SELECT");
        do {
            columns.add(name(next()));
        } while (accept(","));
        expect("FROM");
        fromClass = name(next());
        if (pos < tokens.size() && Character.isLetter(peek().charAt(0))
                && ! " WITH WHERE ORDER ".contains(" " + peek().toUpperCase(Locale.ROOT) + " ")) {
            pos++; // alias
        }
        if (accept("WITH")) {
            expect("INCLUDESUBCLASSES");
        }
        if (accept("WHERE")) {
            where = and();
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                orderBy.add(name(next()));
            } while (accept(","));
        }
        if (pos < tokens.size()) {
            throw syntax(peek());
        }
    }

    boolean matches(Object row) {
        return where.test(row);
    }

    /** The ORDER BY order, or null if there is none. */
    Comparator<Object> order() {
        Comparator<Object> c = null;
        for (final String o : orderBy) {
            final Comparator<Object> k = (a, b) -> compare(rows.value(a, o), rows.value(b, o));
            c = (c == null) ? k : c.thenComparing(k);
        }
        return c;
    }

    // ---- parsing

    private Predicate<Object> and() {
        Predicate<Object> p = term();
        while (accept("AND")) {
            p = p.and(term());
        }
        return p;
    }

    private Predicate<Object> term() {
        if (accept("(")) {
            final Predicate<Object> p = and();
            expect(")");
            return p;
        }
        final String property = name(next());
        expect("=");
        final Object literal = value();
        return r -> compare(rows.value(r, property), literal) == 0;
    }

    // A literal: a String, an Id, or an object's Id (NO_OBJECT if it names none)
    private Object value() {
        final String t = next();
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        } else if (t.startsWith("{")) {
            return new Id(t);
        } else if (t.equalsIgnoreCase("OBJECT")) {
            expect("(");
            final Id id = rows.resolve(value().toString());
            expect(")");
            return id != null ? id : NO_OBJECT;
        }
        throw syntax(t);
    }

    // Equal values give 0; values of kinds that don't compare give a non-zero result
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return (a == b) ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Id || b instanceof Id) {
            return a.toString().compareToIgnoreCase(b.toString());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return a.equals(b) ? 0 : 1;
    }

    // ---- tokens

    // A column or class name without its alias
    private static String name(String token) {
        return token.substring(token.lastIndexOf('.') + 1);
    }

    private String peek() {
        return tokens.get(pos);
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw syntax("end of statement");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String t) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (! accept(t)) {
            throw syntax(pos < tokens.size() ? peek() : "end of statement");
        }
    }

    private static EngineRuntimeException syntax(String near) {
        return new EngineRuntimeException(ExceptionCode.RETRIEVE_SQL_SYNTAX_ERROR, near);
    }
}
