/*
 * Base for OData entities that carry a string identifier and expose their navigation properties as
 * maps; the public static accessors let code in any package read those protected maps for a given
 * entity.
 */
package com.calvelio.osa.odata.commons.core;

import java.util.Map;

public abstract class AbstractEntity extends ODataType {

    private static final long serialVersionUID = 53L;

    /**
     * Identifier property name.
     */
    public static final String Id = "Id";

    public abstract String getId();

    public abstract void setId(String id);

    protected abstract Map<String, CollectionMetadata> getNavigationCollectionAttributes();

    protected abstract Map<String, Object> getNavigationAttributes();

    /**
     * Delegates to the instance's protected override, so a null entity throws
     * NullPointerException.
     */
    public static Map<String, CollectionMetadata> getNavigationCollectionAttributes(AbstractEntity entity) {
        return entity.getNavigationCollectionAttributes();
    }

    public static Map<String, Object> getNavigationAttributes(AbstractEntity entity) {
        return entity.getNavigationAttributes();
    }

}
