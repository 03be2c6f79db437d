/*
 * Carries a single required ticket string as an OData value in the "common" namespace, with
 * accessors, a one-entry attribute map keyed by the Ticket constant, and a fluent builder.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public class SessionTicket extends ODataType {
    private static final long serialVersionUID = 54L;

    public static final String Ticket = "Ticket";

    /**
     * Marked required, but only a Bean Validation pass enforces it; setTicket and the builder both
     * store null without complaint.
     */
    @Valid
    @NotNull
    private String ticket;


    public void setTicket(String ticket) {
        this.ticket = ticket;
    }


    public String getTicket() {
        return this.ticket;
    }

    /**
     * Narrows the parent's clone result to SessionTicket.
     */
    @Override() public SessionTicket clone() throws CloneNotSupportedException {
        return (SessionTicket) super.clone();
    }

    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(Ticket, this.ticket);
        return attributes;
    }

    public static SessionTicketBuilder<?> builder() {
        return builder(new SessionTicket());
    }

    /**
     * Wraps the passed object without copying, so chained setTicket calls edit it and build
     * returns it. builder() does the same with a new, empty ticket.
     */
    public static SessionTicketBuilder<?> builder(SessionTicket instance) {
        return new SessionTicketBuilder(instance);
    }

    public static class SessionTicketBuilder<T extends SessionTicketBuilder<T>> {
        private SessionTicket instance;

        protected SessionTicketBuilder(SessionTicket instance) {
            this.instance = instance;
        }

        public SessionTicket build() {
            return this.instance;
        }

        public T setTicket(String ticket) {
            this.instance.setTicket(ticket);
            return (T) this;
        }
    }
}
