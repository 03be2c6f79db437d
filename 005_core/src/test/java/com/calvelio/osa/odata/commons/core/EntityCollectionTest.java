/*
 * Checks that an EntityCollection page reads its paging state from the next link it is given: a
 * skip token or a skip count is taken from the link's query string, and hasNext is true once a
 * link is set.
 */
package com.calvelio.osa.odata.commons.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class EntityCollectionTest {

    @Test
    void readsPagingFromNextLink() {
        EntityCollection<String> page = new EntityCollection<>(List.of("a", "b"));
        // The skip token is percent-encoded in the link, and the assertion below expects it
        // decoded (%26 to &, %20 to a space) with its quotes kept; with only a skip token present,
        // getSkip stays null.
        URI next = URI.create("http://127.0.0.1:8080/svc/Companies?$top=2&$skiptoken='R%26D%20Labs'");
        page.setNext(next);
        assertEquals("'R&D Labs'", page.getSkipToken());
        assertNull(page.getSkip());
        assertEquals(next, page.getNext());
        assertTrue(page.hasNext());

        EntityCollection<String> skipPage = new EntityCollection<>(List.of("c"));
        skipPage.setNext(URI.create("http://127.0.0.1:8080/svc/Companies?$skip=20&$top=10"));
        assertEquals(20, skipPage.getSkip());
        assertTrue(skipPage.hasNext());
    }
}
