/*
 * Abstract base for identifier types that hold a single string Id. Subclasses inherit the setter,
 * a one-entry attribute map and a self-typed builder that writes into a shared instance.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * AbstractId
 *
 */

@MappedNamespace(name = "common")
public abstract class AbstractId extends ODataType {

    private static final long serialVersionUID = 54L;

    public static final String Id = "Id";

    @Valid
    @NotNull
    protected String id;

    /**
     *
     * <b>Mapped as:</b> <u>Id</u> cannot be null
     * 
     * 
     * @param id
     */
    public void setId( String id) {
        // No null check here; the @NotNull rule on id applies only when a Bean Validation
        // validator inspects the object.
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public AbstractId clone() throws CloneNotSupportedException {
        return (AbstractId) super.clone();
    }

    protected Map<String,Object> getODataTypeAttributes() {
        // A fresh LinkedHashMap each call, so Id is the first key and subclasses that call super
        // can append after it in a stable order.
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        attributes.put(Id, id);
        return attributes;
    }

    public static class AbstractIdBuilder<T extends AbstractIdBuilder<T>> {
        
        private AbstractId instance;

        protected AbstractIdBuilder(AbstractId instance) {
            this.instance = instance;
        }

        public AbstractId build() {
            return instance;
        }
    
        public T setId(String id) {
            instance.setId(id);
            return (T) this;
        }
    
    }
        
}
