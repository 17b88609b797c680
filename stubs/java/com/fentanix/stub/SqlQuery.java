/*
 * Stand-in for the engine's SQL processing, for InMemoryEngine: parses the small SQL the project sends,
 * SELECT [DISTINCT] [TOP n] columns|* FROM class [alias] [WITH INCLUDESUBCLASSES|EXCLUDESUBCLASSES] [WHERE ...]
 * [ORDER BY column [ASC|DESC], ...] [OPTIONS (...)]. WHERE takes AND, OR, NOT, parentheses, comparisons
 * (= <> != < > <= >=), LIKE, IN (...), IS [NOT] NULL and This INFOLDER/INSUBFOLDER; values are 'strings', numbers,
 * TRUE/FALSE, NULL, {Ids} and Object(...) (an object by Id or path). Syntax errors are RETRIEVE_SQL_SYNTAX_ERROR.
 */
package com.fentanix.stub;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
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

        boolean inFolder(Object row, Id folder, boolean subfolders);
    }

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\{[0-9A-Fa-f-]+\\}|<=|>=|<>|!="
            + "|[=<>(),*]|\\[?[A-Za-z_][\\w.]*\\]?|-?\\d+(?:\\.\\d+)?)");
    private static final Object NO_OBJECT = new Object();

    /** The selected columns; empty for *. */
    final List<String> columns = new ArrayList<String>();
    final String fromClass;
    boolean includeSubclasses = true;
    Integer top;
    private final List<String> tokens = new ArrayList<String>();
    private final List<String[]> orderBy = new ArrayList<String[]>();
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
        accept("DISTINCT");
        if (accept("TOP")) {
            top = Integer.valueOf(next());
        }
        if (! accept("*")) {
            do {
                columns.add(name(next()));
            } while (accept(","));
        }
        expect("FROM");
        fromClass = name(next());
        if (pos < tokens.size() && isWord(peek()) && ! keyword(peek())) {
            pos++; // alias
        }
        if (accept("WITH")) {
            includeSubclasses = ! "EXCLUDESUBCLASSES".equalsIgnoreCase(next());
        }
        if (accept("WHERE")) {
            where = or();
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                final String column = name(next());
                final boolean desc = accept("DESC");
                if (! desc) {
                    accept("ASC");
                }
                orderBy.add(new String[] { column, desc ? "DESC" : "ASC" });
            } while (accept(","));
        }
        if (accept("OPTIONS")) {
            pos = tokens.size();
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
        for (final String[] o : orderBy) {
            Comparator<Object> k = (a, b) -> compare(rows.value(a, o[0]), rows.value(b, o[0]));
            if (o[1] == "DESC") {
                k = k.reversed();
            }
            c = (c == null) ? k : c.thenComparing(k);
        }
        return c;
    }

    // ---- parsing

    private Predicate<Object> or() {
        Predicate<Object> p = and();
        while (accept("OR")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Object> and() {
        Predicate<Object> p = not();
        while (accept("AND")) {
            p = p.and(not());
        }
        return p;
    }

    private Predicate<Object> not() {
        if (accept("NOT")) {
            return not().negate();
        }
        if (accept("(")) {
            final Predicate<Object> p = or();
            expect(")");
            return p;
        }
        final String property = name(next());
        if (accept("IS")) {
            final boolean negated = accept("NOT");
            expect("NULL");
            return r -> (rows.value(r, property) == null) != negated;
        }
        if (accept("INFOLDER") || accept("INSUBFOLDER")) {
            final boolean deep = "INSUBFOLDER".equalsIgnoreCase(tokens.get(pos - 1));
            final Object folder = value();
            final Id id = (folder instanceof Id || folder instanceof String) ? rows.resolve(folder.toString()) : null;
            return r -> id != null && rows.inFolder(r, id, deep);
        }
        final boolean negated = accept("NOT");
        if (accept("LIKE")) {
            final Pattern like = like(String.valueOf(value()));
            return r -> {
                final Object v = rows.value(r, property);
                return v instanceof String && like.matcher((String) v).matches() != negated;
            };
        }
        if (accept("IN")) {
            expect("(");
            final List<Object> values = new ArrayList<Object>();
            do {
                values.add(value());
            } while (accept(","));
            expect(")");
            return r -> {
                final Object v = rows.value(r, property);
                return values.stream().anyMatch(x -> compare(v, x) == 0) != negated;
            };
        }
        if (negated) {
            throw syntax("NOT");
        }
        final String op = next();
        final Object literal = value();
        switch (op) {
        case "=":
            return r -> compare(rows.value(r, property), literal) == 0;
        case "<>":
        case "!=":
            return r -> compare(rows.value(r, property), literal) != 0;
        case "<":
            return r -> ordered(rows.value(r, property), literal) && compare(rows.value(r, property), literal) < 0;
        case ">":
            return r -> ordered(rows.value(r, property), literal) && compare(rows.value(r, property), literal) > 0;
        case "<=":
            return r -> ordered(rows.value(r, property), literal) && compare(rows.value(r, property), literal) <= 0;
        case ">=":
            return r -> ordered(rows.value(r, property), literal) && compare(rows.value(r, property), literal) >= 0;
        default:
            throw syntax(op);
        }
    }

    // A literal: a String, a Double, a Boolean, an Id, null, or an object's Id (NO_OBJECT if it names none)
    private Object value() {
        final String t = next();
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        } else if (t.startsWith("{")) {
            return new Id(t);
        } else if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
            return Double.valueOf(t);
        } else if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
            return Boolean.valueOf(t);
        } else if (t.equalsIgnoreCase("NULL")) {
            return null;
        } else if (t.equalsIgnoreCase("OBJECT")) {
            expect("(");
            final Object o = value();
            expect(")");
            final Id id = (o instanceof Id || o instanceof String) ? rows.resolve(o.toString()) : null;
            return id != null ? id : NO_OBJECT;
        }
        throw syntax(t);
    }

    private static boolean ordered(Object a, Object b) {
        return a != null && b != null && ! (a instanceof Boolean) && ! (a instanceof Id);
    }

    // Equal values give 0; values of kinds that don't compare give a non-zero result
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return (a == b) ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Id || b instanceof Id) {
            return a.toString().compareToIgnoreCase(b.toString());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return a.equals(b) ? 0 : 1;
    }

    private static Pattern like(String pattern) {
        final StringBuilder sb = new StringBuilder();
        for (final char c : pattern.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    // ---- tokens

    private static String name(String token) {
        String t = token.startsWith("[") ? token.substring(1, token.length() - (token.endsWith("]") ? 1 : 0)) : token;
        final int dot = t.lastIndexOf('.');
        return (dot >= 0) ? t.substring(dot + 1) : t;
    }

    private static boolean isWord(String t) {
        return Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '[';
    }

    private static boolean keyword(String t) {
        return " WITH WHERE ORDER OPTIONS ".indexOf(" " + t.toUpperCase(Locale.ROOT) + " ") >= 0;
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
