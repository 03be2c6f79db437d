/*
 * Checks StaticTypeGen's mock builders by their outputs for API types, lists, entity collections
 * and the self-referencing Node entity defined here. The assertions pin the rules a change to the
 * generator must keep: unsized collections come back with three items, abstract element types are
 * replaced by concrete classes, explicit counts set the size, and nesting stops at the given
 * depth. A single navigation is cut off as null, while a collection navigation is cut off as an
 * empty collection.
 */
package com.calvelio.osa.server.mock.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelio.osa.common.odata.api.Address;
import com.calvelio.osa.common.odata.api.ExtendedMetadata;
import com.calvelio.osa.common.odata.api.ExtendedMetadataGroup;
import com.calvelio.osa.common.odata.api.capabilities.Restriction;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.CollectionMetadata;
import com.calvelio.osa.odata.commons.core.EntityCollection;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StaticTypeGenTest {

    /** An entity that refers to itself, to see the depth limit. */
    public static class Node extends AbstractEntity {
        private String id;
        private Node parent;
        private EntityCollection<Node> children;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public Node getParent() { return parent; }
        public void setParent(Node parent) { this.parent = parent; }
        public EntityCollection<Node> getChildren() { return children; }
        public void setChildren(EntityCollection<Node> children) { this.children = children; }
        /**
         * The three map hooks return empty maps because the test reads Node only through its
         * getters.
         */
        protected Map<String, CollectionMetadata> getNavigationCollectionAttributes() { return Map.of(); }
        protected Map<String, Object> getNavigationAttributes() { return Map.of(); }
        protected Map<String, Object> getODataTypeAttributes() { return Map.of(); }
    }

    @Test
    void fillsApiTypesDownToDepth() {
        // At depth 1, "Name mock" is the filled value for the group's name, and the unsized
        // objects list gets three entries, each with a non-empty attribute map.
        ExtendedMetadata metadata = StaticTypeGen.generateType(ExtendedMetadata.class, 1);
        ExtendedMetadataGroup group = metadata.getGroups().get(0);
        assertEquals("Name mock", group.getName());
        assertEquals(3, group.getObjects().size());
        assertFalse(group.getObjects().get(0).getAttributes().isEmpty());
        // a complex type nested in itself is filled once, not endlessly
        assertNull(group.getGroups().get(0).getGroups());

        // The last argument is the list size, so 2 yields exactly two elements, and each element's
        // class must be concrete, whatever Restriction itself is.
        List<Restriction> restrictions = StaticTypeGen.generateTypeList(Restriction.class, 1, 2);
        assertEquals(2, restrictions.size());
        restrictions.forEach(r -> assertFalse(Modifier.isAbstract(r.getClass().getModifiers())));

        // The count 4 sets the collection size, while each Address's own addressLine list still
        // gets the default three entries.
        EntityCollection<Address> addresses = StaticTypeGen.generateTypeCollection(Address.class, 1, 4);
        assertEquals(4, addresses.asList().size());
        assertEquals(3, addresses.asList().get(0).getAddressLine().size());

        // At depth 2 the root's parent is filled but that parent's own parent is null. Each of the
        // three children has an empty, not null, children collection, so the self-reference stops
        // one level below the root.
        Node root = StaticTypeGen.generateType(Node.class, 2);
        assertNotNull(root.getId());
        assertNotNull(root.getParent());
        assertNull(root.getParent().getParent());
        assertEquals(3, root.getChildren().asList().size());
        assertTrue(root.getChildren().asList().get(0).getChildren().asList().isEmpty());
    }
}
