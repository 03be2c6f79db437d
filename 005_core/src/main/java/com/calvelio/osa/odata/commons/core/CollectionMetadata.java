/*
 * Serializable holder for a collection's item count, stored as values in AbstractEntity's
 * navigation collection map.
 */
package com.calvelio.osa.odata.commons.core;

import java.io.Serializable;

public class CollectionMetadata implements Serializable {
    
    private static final long serialVersionUID = -5877553854588577707L;

    /**
     * Boxed, so it stays null until set.
     */
    Integer count;

    public Integer getCount() {
        return count;
    }
    
    public void setCount(Integer count) {
        this.count = count;
    }
}
