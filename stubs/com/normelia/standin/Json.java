/*
 * Part of the stand-in server (see StandInServer): a minimal JSON reader and writer, so that it
 * needs nothing beyond the JDK. Objects read as LinkedHashMap, arrays as ArrayList, numbers as
 * Long or Double, plus String, Boolean and null.
 */
package com.normelia.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (!(v instanceof Map) || p.i != text.length()) throw new IllegalArgumentException("one JSON object expected");
        return (Map<String, Object>) v;
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char next() {
        ws();
        if (i >= s.length()) throw new IllegalArgumentException("JSON ends too early");
        return s.charAt(i++);
    }

    private Object value() {
        char c = next();
        if (c == '{' || c == '[') {
            Map<String, Object> map = c == '{' ? new LinkedHashMap<>() : null;
            List<Object> list = c == '[' ? new ArrayList<>() : null;
            ws();
            if (i < s.length() && s.charAt(i) == (c == '{' ? '}' : ']')) {
                i++;
            } else {
                for (char d = ','; d == ','; d = next()) {
                    if (map != null) {
                        if (next() != '"') throw new IllegalArgumentException("key expected at " + i);
                        String k = string();
                        if (next() != ':') throw new IllegalArgumentException("':' expected at " + i);
                        map.put(k, value());
                    } else {
                        list.add(value());
                    }
                }
                if (s.charAt(i - 1) != (c == '{' ? '}' : ']')) throw new IllegalArgumentException("bad JSON at " + i);
            }
            return map != null ? map : list;
        }
        if (c == '"') return string();
        i--;
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, i)) {
                i += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String num = s.substring(start, i);
        if (num.isEmpty()) throw new IllegalArgumentException("value expected at " + i);
        // Numbers are any run of +-0123456789.eE, so +1, 01 and 1. parse (01 as Long 1) though
        // JSON forbids them; over 18 digits gives Double.
        return num.matches("-?\\d{1,18}") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        // Raw control characters inside a string are kept, though JSON requires them escaped.
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(i++);
            if (e == 'u') {
                b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                i += 4;
            } else {
                // Any other escape, such as \q, yields the character itself, where JSON allows
                // only the listed escapes and \/.
                b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
        }
        return b.toString();
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append(m.isEmpty() ? "{}" : "}");
        } else if (v instanceof List<?> l) {
            String sep = "[";
            for (Object o : l) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(l.isEmpty() ? "[]" : "]");
        } else if (v instanceof Double d) {
            // NaN and infinite Doubles come out as NaN and Infinity, which JSON does not allow.
            b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf(d.longValue()) : String.valueOf(d));
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** A LinkedHashMap from alternating keys and values. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static String str(Map<String, Object> m, String key, String def) {
        Object v = m == null ? null : m.get(key);
        return v == null ? def : String.valueOf(v).trim();
    }

    static long num(Map<String, Object> m, String key, long def) {
        Object v = m == null ? null : m.get(key);
        if (v instanceof Number n) return n.longValue();
        try {
            return v == null ? def : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
