/*
 * Stand-in for the host platform: a query condition. It keeps its property, operator and value and its
 * and/or parts (which are added to the filter itself, which is also returned), and evaluates itself on
 * a record as SQL reads it, "and" before "or". Operators: = != > >= < <= in, not in/not_in, like (% and
 * _ wildcards, \ escapes). A path through a multi-select field or a list matches when any row matches;
 * a path that a flat row holds as a key is read as that key.
 */
package kd.bos.orm.query;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether the record meets this filter with all its and/or parts. */
    public boolean test(Object record) {
        boolean result = false;
        boolean chain = testSelf(record);
        for (Object[] nest : nests) {
            if ("and".equals(nest[0])) {
                chain = chain && ((QFilter) nest[1]).test(record);
            } else {
                result = result || chain;
                chain = ((QFilter) nest[1]).test(record);
            }
        }
        return result || chain;
    }

    public static boolean testAll(QFilter[] filters, Object record) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(Object record) {
        List<Object> found = new ArrayList<>();
        collect(record, property, found);
        String op = cp.trim().toLowerCase().replace('_', ' ');
        for (Object actual : found) {
            if (matches(op, actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(String op, Object actual) {
        switch (op) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(item -> same(actual, item));
            case "not in":
                return values().stream().noneMatch(item -> same(actual, item));
            case "like":
                return actual != null && like(norm(actual).toString(), String.valueOf(value));
            // Operators such as is null, is not null and not like, which the platform's condition
            // operators include, throw here instead of being evaluated.
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long item : (long[]) value) {
                list.add(item);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches("(?s)" + regex);
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof Collection) {
            for (Object item : (Collection<?>) node) {
                collect(item, path, out);
            }
            return;
        }
        if (path == null || node == null) {
            out.add(node);
            return;
        }
        boolean whole = node instanceof DynamicObject ? ((DynamicObject) node).getValues().containsKey(path)
                : node instanceof Map && ((Map<String, Object>) node).containsKey(path);
        int dot = path.indexOf('.');
        String head = whole || dot < 0 ? path : path.substring(0, dot);
        Object next = node instanceof DynamicObject ? ((DynamicObject) node).get(head)
                : node instanceof Map ? ((Map<String, Object>) node).get(head) : null;
        collect(next, whole || dot < 0 ? null : path.substring(dot + 1), out);
    }

    /** Compares as the database would: references (records, or maps holding an id) by id, texts by value, numbers by amount. */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Map && ((Map<?, ?>) v).containsKey("id")) {
            return ((Map<?, ?>) v).get("id");
        }
        return v;
    }

    static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (number(a) && number(b)) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean number(Object v) {
        return v instanceof Number || v.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String text = v.toString();
        try {
            return HRDateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
