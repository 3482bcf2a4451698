package com.galdador.android_services;

import com.galdador.aop.util.AopErrorCodes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the daemon's index queries (PicStream, shared files, media metadata): a query's
 * search field selects rows by their columns ("albumname = 'Beach' AND file_size > 1000", with =,
 * !=, &lt;, &gt;, &lt;=, &gt;= and LIKE with % wildcards; numbers compare as numbers) and its sort
 * field orders them ("date_time DESC"). An empty or null field selects all rows, or keeps their order.
 */
final class CcdQuery {
    private static final Pattern CONDITION = Pattern.compile(
            "\\s*(\\w+)\\s*(=|!=|<>|<=|>=|<|>|(?i:like))\\s*('(?:[^']|'')*'|[^\\s']+)\\s*");
    private static final Pattern SORT = Pattern.compile("\\s*(\\w+)(?:\\s+(?i:(asc|desc)))?\\s*");

    private CcdQuery() {
    }

    /** The rows that where selects, sorted by sort; a field that does not parse is refused. */
    static <T> List<T> select(List<T> rows, Function<T, Map<String, String>> columns, String where, String sort)
            throws CcdCloud.Refused {
        List<Matcher> conditions = new ArrayList<>();
        for (String condition : where == null || where.trim().isEmpty() ? new String[0] : where.split("(?i)\\s+and\\s+(?=(?:[^']*'[^']*')*[^']*$)")) {
            conditions.add(parsed(CONDITION.matcher(condition), where));
        }
        Matcher order = sort == null || sort.trim().isEmpty() ? null : parsed(SORT.matcher(sort), sort);
        List<T> selected = new ArrayList<>();
        for (T row : rows) {
            if (matches(columns.apply(row), conditions)) {
                selected.add(row);
            }
        }
        if (order != null) {
            Comparator<T> by = (a, b) -> compare(columns.apply(a).get(order.group(1)), columns.apply(b).get(order.group(1)));
            selected.sort("desc".equalsIgnoreCase(order.group(2)) ? by.reversed() : by);
        }
        return selected;
    }

    private static Matcher parsed(Matcher field, String text) throws CcdCloud.Refused {
        if (!field.matches()) {
            throw new CcdCloud.Refused(AopErrorCodes.CCD_ERROR_PARAMETER, "bad search or sort field " + text);
        }
        return field;
    }

    private static boolean matches(Map<String, String> row, List<Matcher> conditions) {
        for (Matcher m : conditions) {
            String value = m.group(3).startsWith("'") ? m.group(3).substring(1, m.group(3).length() - 1).replace("''", "'") : m.group(3);
            String column = row.get(m.group(1));
            String op = m.group(2).toLowerCase(Locale.ROOT);
            if (column == null) {
                return false;
            }
            int c = compare(column, value);
            boolean holds = op.equals("like") ? column.toLowerCase(Locale.ROOT).matches(like(value.toLowerCase(Locale.ROOT)))
                    : op.equals("=") ? c == 0 : op.equals("!=") || op.equals("<>") ? c != 0
                    : op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    private static String like(String pattern) {
        String[] parts = pattern.split("%", -1);
        StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            regex.append(".*").append(Pattern.quote(parts[i]));
        }
        return regex.toString();
    }

    /** Numbers by value, other text as text; a missing value first. */
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
