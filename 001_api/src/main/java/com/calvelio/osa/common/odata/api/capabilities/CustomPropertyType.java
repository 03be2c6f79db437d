/*
 * Wraps a list of ExtensionItem entries as the container for service specific custom capabilities,
 * published under the single key Element. The builder fills a given or new instance in place and
 * returns it from build.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Complex Type that provides a container for service specific custom
 * capabilities
 * </p>
 * 
 * <pre>
 * &lt;CustomPropertyType&gt;
 *     &lt;Element&gt;common.ExtensionItem&lt;/Element&gt;
 * &lt;/CustomPropertyType&gt;
 * </pre>
 */
@MappedNamespace(name = "common.capabilities")
public class CustomPropertyType extends ODataType {
    private static final long serialVersionUID = 54L;
    public static final String Element = "Element";
    
    @Valid
    @NotNull
    private List<ExtensionItem> element;
    
    public void setElement(List<ExtensionItem> Element) {
        this.element  = Element;
        		        	
    }
    
    public List<ExtensionItem> getElement() {   	
    	
        return this.element;
        		
    }
    
    @Override
    public CustomPropertyType clone() throws CloneNotSupportedException {
        return (CustomPropertyType) super.clone();
    }
    
    /**
     * The Element key is present even when the list is null, since LinkedHashMap stores null
     * values.
     */
    protected Map<String, Object> getODataTypeAttributes() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(Element, this.element);
        
        return attributes;
    }
    
    public static CustomPropertyTypeBuilder<?> builder() {
        // Starts from a new instance whose element list is null until setElement is called.
        // Validated in that state, it would fail @NotNull.
        return builder(new CustomPropertyType());
    }

    public static CustomPropertyTypeBuilder<?> builder(CustomPropertyType instance) {
        return new CustomPropertyTypeBuilder<>(instance);
    }

    public static class CustomPropertyTypeBuilder<T extends CustomPropertyTypeBuilder<T>>  {
        private CustomPropertyType instance;

        protected CustomPropertyTypeBuilder(CustomPropertyType instance) {
            this.instance = instance;
        }

        public CustomPropertyType build() {
            return this.instance;
        }
        
        /**
         * Stores the given list reference, not a copy, so later changes to that list show through
         * the built object.
         */
        public T setElement(List<ExtensionItem> Element) {
            this.instance.setElement(Element);
            return (T) this;
        }

    }
}
