/*
 * Postal and contact address value: a list of address lines plus postal code, PO box, city, state,
 * country code, telephone and email, each held as a plain string. Setters and getters store and
 * return fields unchanged. getODataTypeAttributes exposes all eight fields under the public key
 * constants in a fixed order, and the builder fills one Address in place. Only addressLine and
 * city carry @NotNull, a rule that applies when a Bean Validation validator checks the object, not
 * when values are set.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Address
 *
 */

@MappedNamespace(name = "common")
public class Address extends ODataType {

    private static final long serialVersionUID = 54L;

    /**
     * Attribute keys for getODataTypeAttributes; each string equals its constant's name, so the
     * city field is exported under the key City.
     */
    public static final String AddressLine = "AddressLine";
    public static final String PostalCode = "PostalCode";
    public static final String PoBox = "PoBox";
    public static final String City = "City";
    public static final String State = "State";
    public static final String CountryCode = "CountryCode";
    public static final String Telephone = "Telephone";
    public static final String Email = "Email";

    /**
     * First line of the address
     */
    @Valid
    @NotNull
    private List<String> addressLine;

    @Valid
    private String postalCode;

    @Valid
    private String poBox;

    @Valid
    @NotNull
    private String city;

    @Valid
    private String state;

    @Valid
    private String countryCode;

    @Valid
    private String telephone;

    @Valid
    private String email;

    /**
     * First line of the address<br>
     * <b>Mapped as:</b> <u>AddressLine</u> cannot be null
     * 
     * 
     * @param addressLine
     */
    public void setAddressLine( List<String> addressLine) {
        // Keeps the caller's list itself, so lines added to it later also appear in this address
        // and in its attribute map. Nothing here limits how many entries it holds.
        this.addressLine = addressLine;
    }

    public List<String> getAddressLine() {
        return addressLine;
    }

    /**
     *
     * <b>Mapped as:</b> <u>PostalCode</u>
     * 
     * 
     * @param postalCode
     */
    public void setPostalCode( String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     *
     * <b>Mapped as:</b> <u>PoBox</u>
     * 
     * 
     * @param poBox
     */
    public void setPoBox( String poBox) {
        this.poBox = poBox;
    }

    public String getPoBox() {
        return poBox;
    }

    /**
     *
     * <b>Mapped as:</b> <u>City</u> cannot be null
     * 
     * 
     * @param city
     */
    public void setCity( String city) {
        // Accepts null; city is required only through @NotNull validation.
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    /**
     *
     * <b>Mapped as:</b> <u>State</u>
     * 
     * 
     * @param state
     */
    public void setState( String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     *
     * <b>Mapped as:</b> <u>CountryCode</u>
     * 
     * 
     * @param countryCode
     */
    public void setCountryCode( String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     *
     * <b>Mapped as:</b> <u>Telephone</u>
     * 
     * 
     * @param telephone
     */
    public void setTelephone( String telephone) {
        this.telephone = telephone;
    }

    public String getTelephone() {
        return telephone;
    }

    /**
     *
     * <b>Mapped as:</b> <u>Email</u>
     * 
     * 
     * @param email
     */
    public void setEmail( String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public Address clone() throws CloneNotSupportedException {
        // This override only narrows the return type to Address; any copying comes from the
        // inherited clone.
        return (Address) super.clone();
    }

    protected Map<String,Object> getODataTypeAttributes() {
        // Builds a new LinkedHashMap each call, so keys come out in the order put below,
        // AddressLine first and Email last. Every field is added even when null: for an address
        // with only city set, the map holds eight keys and seven null values.
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        attributes.put(AddressLine, addressLine);
        attributes.put(PostalCode, postalCode);
        attributes.put(PoBox, poBox);
        attributes.put(City, city);
        attributes.put(State, state);
        attributes.put(CountryCode, countryCode);
        attributes.put(Telephone, telephone);
        attributes.put(Email, email);
        return attributes;
    }

    public static AddressBuilder<?> builder() {
        // Creates an empty Address; every field stays null until a setter runs.
        return builder(new Address());
    }

    public static AddressBuilder<?> builder(Address instance) {
        return new AddressBuilder(instance);
    }

    /**
     * Self-typed builder whose setters delegate to the Address setters and return the builder for
     * chaining. No subclass of it appears here, but T would let one keep its own type through the
     * chain.
     */
    public static class AddressBuilder<T extends AddressBuilder<T>> {
        
        private Address instance;

        protected AddressBuilder(Address instance) {
            this.instance = instance;
        }

        /**
         * Returns the instance being filled, not a copy, so further setter calls on this builder
         * still change it.
         */
        public Address build() {
            return instance;
        }
    
        public T setAddressLine(List<String> addressLine) {
            instance.setAddressLine(addressLine);
            return (T) this;
        }
    
        public T setPostalCode(String postalCode) {
            instance.setPostalCode(postalCode);
            return (T) this;
        }
    
        public T setPoBox(String poBox) {
            instance.setPoBox(poBox);
            return (T) this;
        }
    
        public T setCity(String city) {
            instance.setCity(city);
            return (T) this;
        }
    
        public T setState(String state) {
            instance.setState(state);
            return (T) this;
        }
    
        public T setCountryCode(String countryCode) {
            instance.setCountryCode(countryCode);
            return (T) this;
        }
    
        public T setTelephone(String telephone) {
            instance.setTelephone(telephone);
            return (T) this;
        }
    
        public T setEmail(String email) {
            instance.setEmail(email);
            return (T) this;
        }
    
    }
        
}
