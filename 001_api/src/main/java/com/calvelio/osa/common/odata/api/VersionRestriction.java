/*
 * Holds one version restriction as two version strings plus a VersionOperator, and exposes them to
 * the OData layer as an ordered attribute map. Values are set through plain setters or through the
 * nested builder, which writes into a single instance and hands that same object back from build.
 * Nothing here compares or resolves versions; the class only carries the three values and their
 * validation constraints.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * This <code>type</code> represents the odata complexType <strong>VersionRestrictionType</strong>.
 * </p>
 *  
 * <pre>
 * <p>Such an entry can be used to express a restriction for a certain version.</p>
 * &lt;VersionRestrictionType&gt;    
 *     &lt;Version1&gt;Edm.String&lt;/Version1&gt;
 *     &lt;Version2&gt;Edm.String&lt;/Version2&gt;
 *     &lt;VersionOperator&gt;common.VersionOperator&lt;/VersionOperator&gt;
 * &lt;/VersionRestrictionType&gt; 
 * </pre>
 */
@MappedNamespace(name = "common")
public class VersionRestriction extends ODataType {
	private static final long serialVersionUID = 54L;
	public static final String Version1 = "Version1";
	public static final String Version2 = "Version2";
	/**
	 * Inside this class, VersionOperator in expression position is this String key. In type
	 * position, as on the field and setter below, it still names the enum; Java picks by context.
	 */
	public static final String VersionOperator = "VersionOperator";
	
	@Valid
	@NotNull
	private String version1;
	@Valid
	private String version2;
	@Valid
	@NotNull
	private VersionOperator versionOperator;
		

    public void setVersion1(String Version1) {
        this.version1  = Version1;
        		        	
    }
    
    public String getVersion1() {   	
    	
        return this.version1;
        		
    }
    

    public void setVersion2(String Version2) {
        this.version2  = Version2;
        		        	
    }
    
    public String getVersion2() {   	
    	
        return this.version2;
        		
    }
    

    public void setVersionOperator(VersionOperator VersionOperator) {
        this.versionOperator  = VersionOperator;
        		        	
    }
    
    public VersionOperator getVersionOperator() {   	
    	
        return this.versionOperator;
        		
    }

    
    @Override
    public VersionRestriction clone() throws CloneNotSupportedException {
        return (VersionRestriction) super.clone();
    }
    
    /**
     * A fresh LinkedHashMap keeps the order Version1, Version2, VersionOperator. Unset values are
     * still put as null, so all three keys are always present.
     */
    protected Map<String, Object> getODataTypeAttributes() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(Version1, this.version1);
        attributes.put(Version2, this.version2);
        attributes.put(VersionOperator, this.versionOperator);
        
        return attributes;
    }
    
    public static VersionRestrictionBuilder<?> builder() {
        return builder(new VersionRestriction());
    }

    public static VersionRestrictionBuilder<?> builder(VersionRestriction instance) {
        return new VersionRestrictionBuilder<>(instance);
    }

    public static class VersionRestrictionBuilder<T extends VersionRestrictionBuilder<T>>  {
        private VersionRestriction instance;

        protected VersionRestrictionBuilder(VersionRestriction instance) {
            this.instance = instance;
        }

        public VersionRestriction build() {
            return this.instance;
        }
        
        public T setVersion1(String Version1) {
            this.instance.setVersion1(Version1);
            // The unchecked cast returns the builder as its self type T, so a builder subclass
            // keeps its own type through chained calls.
            return (T) this;
        }
        
        public T setVersion2(String Version2) {
            this.instance.setVersion2(Version2);
            return (T) this;
        }
        
        public T setVersionOperator(VersionOperator VersionOperator) {
            this.instance.setVersionOperator(VersionOperator);
            return (T) this;
        }

    }
}
