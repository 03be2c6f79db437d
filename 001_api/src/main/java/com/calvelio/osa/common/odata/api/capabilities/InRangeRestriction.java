/*
 * Extends PathRestriction with a numeric range given by optional From and To decimals and two
 * optional inclusiveness flags. The four values are added to the parent's attribute map under
 * their constant keys. No code here compares From with To or applies the range to anything. The
 * builder hands the same instance up to PathRestrictionBuilder and keeps a typed reference, so
 * build returns InRangeRestriction.
 */
package com.calvelio.osa.common.odata.api.capabilities;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.math.BigDecimal;
import java.util.Map;

/**
 * <p>
 * This <code>type</code> represents the odata complexType <strong>InRangeRestrictionType</strong>.
 * </p>
 *  
 * <pre>
 * &lt;InRangeRestrictionType&gt;    
 *     &lt;From&gt;Edm.Decimal&lt;/From&gt;
 *     &lt;To&gt;Edm.Decimal&lt;/To&gt;
 *     &lt;FromInclusive&gt;Edm.Boolean&lt;/FromInclusive&gt;
 *     &lt;ToInclusive&gt;Edm.Boolean&lt;/ToInclusive&gt;
 * &lt;/InRangeRestrictionType&gt; 
 * </pre>
 */
@MappedNamespace(name = "common.capabilities")
public class InRangeRestriction extends PathRestriction {
	private static final long serialVersionUID = 54L;
	public static final String From = "From";
	public static final String To = "To";
	public static final String FromInclusive = "FromInclusive";
	public static final String ToInclusive = "ToInclusive";
	
	@Valid
	private BigDecimal from;
	@Valid
	private BigDecimal to;
	@Valid
	private Boolean fromInclusive;
	@Valid
	private Boolean toInclusive;
		

    public void setFrom(BigDecimal From) {
        this.from  = From;
        		        	
    }
    
    public BigDecimal getFrom() {   	
    	
        return this.from;
        		
    }
    

    public void setTo(BigDecimal To) {
        this.to  = To;
        		        	
    }
    
    public BigDecimal getTo() {   	
    	
        return this.to;
        		
    }
    

    public void setFromInclusive(Boolean FromInclusive) {
        this.fromInclusive  = FromInclusive;
        		        	
    }
    
    public Boolean getFromInclusive() {   	
    	
        return this.fromInclusive;
        		
    }
    

    public void setToInclusive(Boolean ToInclusive) {
        this.toInclusive  = ToInclusive;
        		        	
    }
    
    public Boolean getToInclusive() {   	
    	
        return this.toInclusive;
        		
    }

    
    @Override
    public InRangeRestriction clone() throws CloneNotSupportedException {
        return (InRangeRestriction) super.clone();
    }
    
    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        // Example: builder().setFrom(new BigDecimal("1")).setTo(new BigDecimal("5")).build()
        // yields the parent's entries plus From=1, To=5, FromInclusive=null and ToInclusive=null,
        // since unset values are put as null.
        Map<String, Object> attributes = super.getODataTypeAttributes();
                
        attributes.put(From, this.from);
        attributes.put(To, this.to);
        attributes.put(FromInclusive, this.fromInclusive);
        attributes.put(ToInclusive, this.toInclusive);
        return attributes;
    }
    
    public static InRangeRestrictionBuilder<?> builder() {
        return builder(new InRangeRestriction());
    }

    public static InRangeRestrictionBuilder<?> builder(InRangeRestriction instance) {
        // Wraps an existing range so its bounds can be changed in place; build returns that same
        // object, not a copy.
        return new InRangeRestrictionBuilder<>(instance);
    }

    public static class InRangeRestrictionBuilder<T extends InRangeRestrictionBuilder<T>> extends PathRestrictionBuilder<T> {
        private InRangeRestriction instance;

        protected InRangeRestrictionBuilder(InRangeRestriction instance) {
            super(instance);
            // The same instance goes to the parent builder and is also kept here with its concrete
            // type, so build can return InRangeRestriction.
            this.instance = instance;
        }

        public InRangeRestriction build() {
            return this.instance;
        }
        
        public T setFrom(BigDecimal From) {
            this.instance.setFrom(From);
            return (T) this;
        }
        
        public T setTo(BigDecimal To) {
            this.instance.setTo(To);
            return (T) this;
        }
        
        public T setFromInclusive(Boolean FromInclusive) {
            this.instance.setFromInclusive(FromInclusive);
            return (T) this;
        }
        
        public T setToInclusive(Boolean ToInclusive) {
            this.instance.setToInclusive(ToInclusive);
            return (T) this;
        }

    }
}
