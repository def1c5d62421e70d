/*
 * Conditions are tested in memory here, by select and read, against records held in this stub,
 * unlike the platform's filter, which the ORM turns into a database query. Only =, <>, !=, >, >=,
 * <, <= and in are understood when a filter is tested. The platform also accepts compares such as
 * like and not in. Here, "a like 'x%'" parses but throws "unknown compare" when tested, and "not
 * in" fails already in of, because in is read as a value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the hosting platform's query filter: conditions joined with and/or, written out as an
 * expression and read back, and tested against records held in memory. A path whose first part names
 * an entry (entry.material) reads a row of that entry; any other path is a header field, walked
 * through referenced objects (view.number). A number as path (1 = 1) is that constant.
 */
public class QFilter {
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[\\w.]+|<>|!=|>=|<=|[=<>(),?])");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    private final String property;
    private final String compare;
    private final Object value;
    /** The alternatives of an or-group, null for a condition. */
    private final List<QFilter> ors;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this(property, compare, value, null);
    }

    private QFilter(String property, String compare, Object value, List<QFilter> ors) {
        this.property = property;
        this.compare = compare;
        this.value = value;
        this.ors = ors;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Reads an expression such as {@code a = ? and ( b in (?) or c = 'x' )}, filling each ? with the
     * next param.
     */
    public static QFilter of(String expression, Object... params) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(expression);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!expression.substring(end).isBlank()) {
            throw new IllegalArgumentException("cannot read filter at: " + expression.substring(end));
        }
        Reader reader = new Reader(tokens, params);
        QFilter filter = reader.or();
        if (reader.at < tokens.size()) {
            throw new IllegalArgumentException("cannot read filter at: " + tokens.get(reader.at));
        }
        return filter;
    }

    private static final class Reader {
        private final List<String> tokens;
        private final Object[] params;
        private int at;
        private int param;

        private Reader(List<String> tokens, Object[] params) {
            this.tokens = tokens;
            this.params = params;
        }

        private boolean next(String token) {
            boolean found = at < tokens.size() && tokens.get(at).equalsIgnoreCase(token);
            at += found ? 1 : 0;
            return found;
        }

        private String take() {
            if (at >= tokens.size()) {
                throw new IllegalArgumentException("filter ends too early: " + tokens);
            }
            return tokens.get(at++);
        }

        private QFilter or() {
            List<QFilter> alternatives = new ArrayList<>(List.of(and()));
            while (next("or")) {
                alternatives.add(and());
            }
            return alternatives.size() == 1 ? alternatives.get(0) : new QFilter(null, null, null, alternatives);
        }

        private QFilter and() {
            QFilter filter = term();
            while (next("and")) {
                filter.and(term());
            }
            return filter;
        }

        private QFilter term() {
            if (next("(")) {
                QFilter group = or();
                expect(")");
                return group;
            }
            String path = take();
            String compare = take().toLowerCase();
            if (!compare.equals("in")) {
                return new QFilter(path, compare, literal());
            }
            expect("(");
            Object options;
            if (next("?")) {
                options = params[param++];
            } else {
                List<Object> list = new ArrayList<>();
                while (!tokens.get(at).equals(")")) {
                    list.add(literal());
                    next(",");
                }
                options = list;
            }
            expect(")");
            return new QFilter(path, compare, options);
        }

        private Object literal() {
            String token = take();
            if (token.equals("?")) {
                return params[param++];
            } else if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            } else if (NUMBER.matcher(token).matches()) {
                return new BigDecimal(token);
            } else if (token.equalsIgnoreCase("null")) {
                return null;
            }
            throw new IllegalArgumentException("not a value in filter: " + token);
        }

        private void expect(String token) {
            if (!next(token)) {
                throw new IllegalArgumentException("expected " + token + " in filter at " + at + ": " + tokens);
            }
        }
    }

    /**
     * The whole filter as an expression with its values written in, which {@link #of} reads back.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (ors != null) {
            text.append("( ").append(ors.stream().map(QFilter::toString).collect(Collectors.joining(" or "))).append(" )");
        } else {
            text.append(property).append(' ').append(compare).append(' ').append(write(value));
        }
        for (QFilter filter : ands) {
            text.append(" and ").append(filter);
        }
        return text.toString();
    }

    private static String write(Object value) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(QFilter::write).collect(Collectors.joining(", ", "(", ")"));
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString()).toPlainString();
        }
        return value == null ? "null" : "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * Stand-in's own, for its services: the rows of the entry (when null, of the entry that a filter
     * reads, or else the record itself) for which all the filters hold together.
     */
    public static List<DynamicObject> select(DynamicObject record, String entry, QFilter... filters) {
        MainEntityType type = (MainEntityType) record.getDataEntityType();
        String level = entry != null ? entry : Arrays.stream(filters).flatMap(QFilter::conditions)
                .map(condition -> entryOf(type, condition.property)).filter(name -> name != null).findFirst().orElse(null);
        List<DynamicObject> rows = level == null ? List.of(record) : record.getDynamicObjectCollection(level);
        return rows.stream().filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(record, row)))
                .collect(Collectors.toList());
    }

    /**
     * Stand-in's own, for its services: the value of a path for a record and one of its rows; a
     * referenced object reads as its primary key.
     */
    public static Object read(DynamicObject record, DynamicObject row, String path) {
        if (NUMBER.matcher(path).matches()) {
            return new BigDecimal(path);
        }
        String entry = entryOf((MainEntityType) record.getDataEntityType(), path);
        Object value;
        if (entry == null) {
            value = record.get(path);
        } else {
            boolean ownRow = row != null && entry.equals(row.getDataEntityType().getName());
            value = ownRow ? row.get(path.substring(entry.length() + 1)) : null;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static String entryOf(MainEntityType type, String path) {
        int dot = path.indexOf('.');
        return dot > 0 && type.getAllEntities().get(path.substring(0, dot)) instanceof EntryType ? path.substring(0, dot) : null;
    }

    private Stream<QFilter> conditions() {
        Stream<QFilter> own = ors == null ? Stream.of(this) : ors.stream().flatMap(QFilter::conditions);
        return Stream.concat(own, ands.stream().flatMap(QFilter::conditions));
    }

    private boolean test(DynamicObject record, DynamicObject row) {
        boolean holds = ors != null ? ors.stream().anyMatch(filter -> filter.test(record, row)) : holds(read(record, row, property));
        return holds && ands.stream().allMatch(filter -> filter.test(record, row));
    }

    private boolean holds(Object actual) {
        if (compare.equals("in")) {
            Collection<?> options = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return options.stream().anyMatch(option -> compare(actual, option) == 0);
        }
        int order = compare(actual, value);
        switch (compare) {
            case "=":
                return order == 0;
            case "<>":
            case "!=":
                return order != 0;
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            default:
                throw new IllegalArgumentException("unknown compare: " + compare);
        }
    }

    /**
     * Numbers compare by value whatever their boxed type, a Boolean as 1 or 0 (or true/false), anything
     * else by its text; null equals null only.
     */
    private static int compare(Object first, Object second) {
        if (first == null || second == null) {
            return first == second ? 0 : first == null ? -1 : 1;
        }
        if (first instanceof Number || first instanceof Boolean || second instanceof Number || second instanceof Boolean) {
            try {
                return number(first).compareTo(number(second));
            } catch (NumberFormatException e) {
                // not a number: compared as text below
            }
        }
        return first.toString().compareTo(second.toString());
    }

    private static BigDecimal number(Object value) {
        String text = value.toString();
        if (value instanceof Boolean || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(text);
    }
}
