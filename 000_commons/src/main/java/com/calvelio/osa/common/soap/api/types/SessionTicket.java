/*
 * Wraps a session ticket string as a typed XML element; unlike the id wrappers, its single element
 * is named ticket.
 */
package com.calvelio.osa.common.soap.api.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SessionTicket", propOrder = {"ticket"})
public class SessionTicket {

    // Required in the schema; null is not rejected here.
    @XmlElement(required = true)
    protected String ticket;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
