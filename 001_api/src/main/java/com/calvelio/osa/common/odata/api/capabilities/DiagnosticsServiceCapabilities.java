/*
 * Carries a single required implementation version string for a diagnostics service and exposes it
 * under the key ImplementationVersion. AbstractDomainCapability uses it as its mandatory
 * Diagnostics value, so its own constraint is checked when that parent is validated. Construction
 * goes through the static builder or the plain setter; both write the same field.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * This <code>type</code> represents the odata complexType <strong>DiagnosticsServiceCapabilities</strong>.
 * </p>
 *  
 * <pre>
 * <p>Such an entry can be used to provide Diagnostics Service specific capabilities.</p>
 * &lt;DiagnosticsServiceCapabilitiesType&gt;    
 *     &lt;ImplementationVersion&gt;Edm.String&lt;/ImplementationVersion&gt;
 * &lt;/DiagnosticsServiceCapabilitiesType&gt; 
 * </pre>
 */
@MappedNamespace(name = "common.capabilities")
public class DiagnosticsServiceCapabilities extends ODataType {
	private static final long serialVersionUID = 54L;
	public static final String ImplementationVersion = "ImplementationVersion";
	
	/**
	 * Validation rejects only null; the content of the string is not checked here, and the setter
	 * accepts null.
	 */
	@Valid
	@NotNull
	private String implementationVersion;
		

    public void setImplementationVersion(String ImplementationVersion) {
        this.implementationVersion  = ImplementationVersion;
        		        	
    }
    
    public String getImplementationVersion() {   	
    	
        return this.implementationVersion;
        		
    }

    
    @Override
    public DiagnosticsServiceCapabilities clone() throws CloneNotSupportedException {
        return (DiagnosticsServiceCapabilities) super.clone();
    }
    
    /**
     * Builds a new single-entry LinkedHashMap on each call. The entry is present with a null value
     * when the version was never set.
     */
    protected Map<String, Object> getODataTypeAttributes() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(ImplementationVersion, this.implementationVersion);
        
        return attributes;
    }
    
    public static DiagnosticsServiceCapabilitiesBuilder<?> builder() {
        return builder(new DiagnosticsServiceCapabilities());
    }

    public static DiagnosticsServiceCapabilitiesBuilder<?> builder(DiagnosticsServiceCapabilities instance) {
        // Wraps an existing object so callers can change its version through the builder; build
        // returns that same object.
        return new DiagnosticsServiceCapabilitiesBuilder<>(instance);
    }

    public static class DiagnosticsServiceCapabilitiesBuilder<T extends DiagnosticsServiceCapabilitiesBuilder<T>>  {
        private DiagnosticsServiceCapabilities instance;

        protected DiagnosticsServiceCapabilitiesBuilder(DiagnosticsServiceCapabilities instance) {
            this.instance = instance;
        }

        public DiagnosticsServiceCapabilities build() {
            return this.instance;
        }
        
        public T setImplementationVersion(String ImplementationVersion) {
            this.instance.setImplementationVersion(ImplementationVersion);
            // Returns this as T so a subclass builder keeps its own type across chained calls.
            return (T) this;
        }

    }
}
