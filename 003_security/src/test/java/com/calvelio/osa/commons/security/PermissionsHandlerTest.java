/*
 * Round-trips a permissions map through the flat and compressed JSON-map handlers. It checks the
 * exact flat text with its FJM prefix, and that each handler reads back what it wrote.
 */
package com.calvelio.osa.commons.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PermissionsHandlerTest {

    @Test
    void flatAndCompressedFormsReadBackToTheMap() throws Exception {
        Map<String, List<String>> permissions = new LinkedHashMap<>();
        permissions.put("orders", List.of("read", "write"));
        permissions.put("users", List.of("read"));
        FlatJsonMapPermissionsHandler fjm = new FlatJsonMapPermissionsHandler();
        CompressedJsonMapPermissionsHandler cjm = new CompressedJsonMapPermissionsHandler();

        String flat = fjm.serialize(permissions);
        String compressed = cjm.serialize(permissions);

        assertEquals("FJM {\"orders\":[\"read\",\"write\"],\"users\":[\"read\"]}", flat);
        // The flat handler does not claim the compressed text, so the two formats can be told
        // apart.
        assertFalse(fjm.canHandle(compressed));
        assertEquals(permissions, fjm.deserialize(flat));
        assertEquals(permissions, cjm.deserialize(compressed));

        // an empty list is written as "null"; the key after it keeps its name
        permissions.put("audit", List.of());
        permissions.put("reports", List.of("read"));
        // LinkedHashMap equality ignores order, so this compares only keys and their lists,
        // including the empty one.
        assertEquals(permissions, fjm.deserialize(fjm.serialize(permissions)));
    }
}
