/*
 * A small JSON reader for the release listing: objects become Maps in their order, arrays Lists,
 * numbers Long or Double, then String, Boolean and null. Malformed input gives an
 * IllegalArgumentException whose message says what and where.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parses JSON text and reads typed fields of a parsed object. */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** The value of the whole text; IllegalArgumentException when it is not one JSON value. */
    static Object parse(String json) {
        Json p = new Json(json);
        Object v = p.value();
        p.blank();
        if (p.i < json.length()) throw p.bad("text after the value");
        return v;
    }

    /** The string field, or null when it is absent or not a string. */
    static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : null;
    }

    /** The number field as a long, or 0 when it is absent or not a number. */
    static long num(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /** True only when the field is JSON true. */
    static boolean bool(Map<?, ?> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    private IllegalArgumentException bad(String what) {
        return new IllegalArgumentException(what + " at " + i);
    }

    private void blank() {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
    }

    private char next() {
        blank();
        if (i >= s.length()) throw bad("unexpected end");
        return s.charAt(i);
    }

    private void expect(char c) {
        if (next() != c) throw bad("expected '" + c + "'");
        i++;
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            if (next() == '}') {
                i++;
                return m;
            }
            do {
                if (next() != '"') throw bad("expected a name");
                String k = string();
                expect(':');
                m.put(k, value());
            } while (comma('}'));
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            if (next() == ']') {
                i++;
                return l;
            }
            do l.add(value()); while (comma(']'));
            return l;
        }
        if (c == '"') return string();
        if (s.startsWith("true", i)) return word(4, Boolean.TRUE);
        if (s.startsWith("false", i)) return word(5, Boolean.FALSE);
        if (s.startsWith("null", i)) return word(4, null);
        return number();
    }

    /** After a member: true on a comma, false on the closing bracket. */
    private boolean comma(char close) {
        char c = next();
        i++;
        if (c == ',') return true;
        if (c == close) return false;
        i--;
        throw bad("expected ',' or '" + close + "'");
    }

    private Object word(int length, Object v) {
        i += length;
        return v;
    }

    private Object number() {
        int start = i;
        if (i < s.length() && s.charAt(i) == '-') i++;
        while (i < s.length() && "0123456789.eE+-".indexOf(s.charAt(i)) >= 0) i++;
        String t = s.substring(start, i);
        try {
            if (t.matches("-?(0|[1-9][0-9]*)")) return Long.parseLong(t);
            if (t.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return Double.parseDouble(t);
        }
        i = start;
        throw bad("unexpected character");
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        i++;
        while (true) {
            if (i >= s.length()) throw bad("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c < 0x20) throw bad("control character in a string");
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (i >= s.length()) throw bad("unterminated string");
            char e = s.charAt(i++);
            switch (e) {
                case '"': case '\\': case '/': b.append(e); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw bad("short \\u escape");
                    try {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException x) {
                        throw bad("bad \\u escape");
                    }
                    i += 4;
                    break;
                default: throw bad("bad escape");
            }
        }
    }
}
