/*
 * Checks that the permissions token factory turns a prefixed header value into a mutable
 * permissions map and back. The handler is picked by the prefix of the value, and changes made to
 * the map show up in getContent. create with a handler class starts an empty map written with that
 * handler's prefix. A prefix that no registered handler reads throws ConfigurationException.
 */
package com.calvelio.osa.odata.commons.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelio.osa.commons.exceptions.ConfigurationException;
import com.calvelio.osa.commons.security.CompressedJsonMapPermissionsHandler;
import com.calvelio.osa.commons.security.FlatJsonMapPermissionsHandler;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PermissionsTokenFactoryTest {

    /**
     * Two handlers are registered, compressed and flat, and a flat one is also the default.
     */
    private final PermissionsTokenFactory factory = new PermissionsTokenFactory(
            List.of(new CompressedJsonMapPermissionsHandler(), new FlatJsonMapPermissionsHandler()),
            new FlatJsonMapPermissionsHandler());

    @Test
    void permissionsHeaderBecomesMapAndBack() {
        PermissionsWrapper flat = factory.wrap("FJM {\"orders\":[\"read\",\"write\"],\"users\":[\"read\"]}");
        assertEquals(Map.of("orders", List.of("read", "write"), "users", List.of("read")), flat.getPermissionsMap());

        // The returned map is mutable and getContent writes the changed map, so wrapping that
        // content again gives all three entries.
        flat.getPermissionsMap().put("admin", List.of("all"));
        assertEquals(Map.of("orders", List.of("read", "write"), "users", List.of("read"), "admin", List.of("all")),
                factory.wrap(flat.getContent()).getPermissionsMap());

        PermissionsWrapper compressed = factory.create(CompressedJsonMapPermissionsHandler.class);
        compressed.getPermissionsMap().put("orders", List.of("read"));
        String content = compressed.getContent();
        // The content starts with the handler's prefix and a space; the full text is the assertion
        // message.
        assertTrue(content.startsWith("CJM "), content);
        assertEquals(Map.of("orders", List.of("read")), factory.wrap(content).getPermissionsMap());

        // "KVS" is no registered handler's prefix.
        assertThrows(ConfigurationException.class, () -> factory.wrap("KVS orders=read"));
    }
}
