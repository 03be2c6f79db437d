/*
 * Represents an operation result with no properties. Its attribute map is always empty and its
 * builder has no setters, so build just returns the wrapped instance.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * This result type is used for an operation that performs an action and which returns no specific return value.
 * </p>
 *  
 * <pre>
 * 
 * &lt;VoidResultType /&gt; 
 * </pre>
 */
@MappedNamespace(name = "common")
public class VoidResult extends ODataType {
	private static final long serialVersionUID = 54L;

    
    @Override
    public VoidResult clone() throws CloneNotSupportedException {
        return (VoidResult) super.clone();
    }
    
    /**
     * Returns a new empty LinkedHashMap on each call, so entries a caller adds do not show up in
     * later calls.
     */
    protected Map<String, Object> getODataTypeAttributes() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        return attributes;
    }
    
    public static VoidResultBuilder<?> builder() {
        return builder(new VoidResult());
    }

    /**
     * Wraps an existing instance instead of creating one; build then returns that same object.
     */
    public static VoidResultBuilder<?> builder(VoidResult instance) {
        return new VoidResultBuilder<>(instance);
    }

    public static class VoidResultBuilder<T extends VoidResultBuilder<T>>  {
        private VoidResult instance;

        protected VoidResultBuilder(VoidResult instance) {
            this.instance = instance;
        }

        public VoidResult build() {
            return this.instance;
        }
        
    }
}
