/*
 * Extends PathRestriction with a required list of allowed string values, exposed under the key
 * Value. Its attributes are the parent's map with Value added. Its builder passes the same
 * instance up to PathRestrictionBuilder and keeps a typed reference, so build returns
 * InListRestriction.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * This <code>type</code> represents the odata complexType <strong>InListRestrictionType</strong>.
 * </p>
 *  
 * <pre>
 * <p>Such an entry can be used to express a restriction for a certain parameter.</p>
 * &lt;InListRestrictionType&gt;    
 *     &lt;Value&gt;Edm.String&lt;/Value&gt;
 * &lt;/InListRestrictionType&gt;
 * </pre>
 */
@MappedNamespace(name = "common.capabilities")
public class InListRestriction extends PathRestriction {
	private static final long serialVersionUID = 54L;
	public static final String Value = "Value";
	
	@Valid
	@NotNull
	private List<String> value;
		

    public void setValue(List<String> Value) {
        this.value  = Value;
        		        	
    }
    
    public List<String> getValue() {   	
    	
        return this.value;
        		
    }

    
    @Override
    public InListRestriction clone() throws CloneNotSupportedException {
        return (InListRestriction) super.clone();
    }
    
    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // Builds on the parent's attribute map, so Value is added to whatever PathRestriction
        // supplies. put replaces any parent entry with the same key.
        Map<String, Object> attributes = super.getODataTypeAttributes();
                
        attributes.put(Value, this.value);
        return attributes;
    }
    
    public static InListRestrictionBuilder<?> builder() {
        return builder(new InListRestriction());
    }

    public static InListRestrictionBuilder<?> builder(InListRestriction instance) {
        return new InListRestrictionBuilder<>(instance);
    }

    public static class InListRestrictionBuilder<T extends InListRestrictionBuilder<T>> extends PathRestrictionBuilder<T> {
        private InListRestriction instance;

        protected InListRestrictionBuilder(InListRestriction instance) {
            super(instance);
            // Kept here typed as InListRestriction so build can return it without a cast.
            this.instance = instance;
        }

        public InListRestriction build() {
            return this.instance;
        }
        
        public T setValue(List<String> Value) {
            this.instance.setValue(Value);
            return (T) this;
        }

    }
}
