/*
 * Converts a map of permission names to string lists into compact JSON-like text behind a
 * four-character prefix, and parses that text back with a regular expression. serialize builds the
 * body through delimited and serializeKeyValuesPair. deserialize checks the prefix with canHandle,
 * strips it, and hands the rest to deserializeContent, which splits each array with
 * deserializeValuesList. Keys and values are written without escaping, so a round trip holds only
 * for strings free of quotes and commas.
 */
package com.calvelio.osa.commons.security;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlatJsonMapPermissionsHandler implements PermissionsHandler {

    private static final String MAGIC = "FJM ";

    /**
     * Group 1 is the key. Group 2 is the bracketed array body, or null when the value is the
     * quoted string "null". Lazy matching ends each key at the first quote-colon pair.
     */
    private static final Pattern MAP_PATTERN = Pattern.compile("\"(.+?)\":(?:\\[(.+?)\\]|\"null\")");

    @Override
    public String serialize(Map<String, List<String>> permissionsMap) {
        String serializedAsString = delimited(permissionsMap);
        return MAGIC + serializedAsString;
    }

    @Override
    public Map<String, List<String>> deserialize(String serializedString) throws UnsupportedEncodingException {
        if (canHandle(serializedString)) {
            String contentPart = serializedString.substring(MAGIC.length());
            return deserializeContent(contentPart);
        } else {
            throw new UnsupportedEncodingException("The encodedString is not a Comma Separated KeyValue String starting with 'KVS ' prefix");
        }
    }

    /**
     * The first and last characters are always dropped as braces, so a content part shorter than
     * two characters makes substring throw.
     */
    protected Map<String, List<String>> deserializeContent(String contentPart) {
        Map<String, List<String>> permissions = new HashMap<>();

        // drop the enclosing braces
        String strippedJson = contentPart.substring(1, contentPart.length() - 1);

        // For example, {"read":["a","b"],"x":"null"} yields read -> [a, b] and x -> []. A repeated
        // key overwrites the earlier entry.
        Matcher mapmatcher = MAP_PATTERN.matcher(strippedJson);
        while (mapmatcher.find()) {
            String key = mapmatcher.group(1);
            String value = mapmatcher.group(2);
            List<String> values = value == null ? new ArrayList<String>() : deserializeValuesList(value);

            permissions.put(key, values);
        }

        return permissions;
    }

    protected List<String> deserializeValuesList(String value) {
        StringTokenizer st = new StringTokenizer(value, ",");
        List<String> values = new ArrayList<>();
        while (st.hasMoreElements()) {
            String element = st.nextElement().toString();
            // Each comma-separated token is taken to be quoted, so its first and last characters
            // are dropped: "a" becomes a.
            String unquoted = element.substring(1, element.length() - 1);
            values.add(unquoted);
        }
        return values;
    }

    @Override
    public boolean canHandle(String content) {
        return (content != null && content.startsWith(MAGIC));
    }

    public String delimited(Map<String, List<String>> permissions) {
        StringBuilder serializedAsString = new StringBuilder();
        serializedAsString.append("{");
        // Entries follow the iteration order of the map passed in, so output order depends on that
        // map's type.
        Iterator<String> keyIterator = permissions.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = keyIterator.next();
            serializedAsString.append(serializeKeyValuesPair(key, permissions.get(key)));
            // Commas go only between pairs, so an empty map serializes as {}, which parses back to
            // an empty map.
            if (keyIterator.hasNext()) {
                serializedAsString.append(",");
            }
        }

        serializedAsString.append("}");
        return serializedAsString.toString();
    }

    /**
     * values must not be null, because its size is read directly.
     */
    private String serializeKeyValuesPair(String key, List<String> values) {
        StringBuilder sb = new StringBuilder();
        appendQuoted(key, sb);
        sb.append(":");
        // An empty list is written as the quoted string "null". MAP_PATTERN reads that back as an
        // empty list.
        if (values.size() > 0) {
            sb.append("[");
            Iterator<String> valueIterator = values.iterator();
            while(valueIterator.hasNext()) {
              appendQuoted(valueIterator.next(), sb);
              if (valueIterator.hasNext()) {
                  sb.append(",");
              }
            }
            sb.append("]");
        } else {
            appendQuoted("null", sb);
        }
        return sb.toString();
    }

    private void appendQuoted(String value, StringBuilder sb) {
        sb.append("\"");
        sb.append(value);
        sb.append("\"");
    }
}
