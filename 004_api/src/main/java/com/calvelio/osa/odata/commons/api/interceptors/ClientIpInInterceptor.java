/*
 * CXF interceptor that, at the receive phase, records the caller's address as a protocol header so
 * later stages can read it like any other header. The header name is built from the configured
 * delimiter, which is DOT unless the second constructor supplies another.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.commons.config.DomainConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.interceptor.AbstractOutDatabindingInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;

public class ClientIpInInterceptor extends AbstractOutDatabindingInterceptor {

    private DomainConfiguration.HeaderNameDelimiter delimiter = DomainConfiguration.HeaderNameDelimiter.DOT;

    public ClientIpInInterceptor() {
        super(Phase.RECEIVE);
    }

    public ClientIpInInterceptor(DomainConfiguration.HeaderNameDelimiter delimiter){
        this();
        this.delimiter = delimiter;
    }

    @Override
    public void handleMessage(Message message) throws Fault {

        // Reads the servlet request that CXF stores under this key; getRemoteAddr gives the
        // address of the immediate peer connecting to the server.
        HttpServletRequest request = (HttpServletRequest) message.get("HTTP.REQUEST");

        String clientIp = request.getRemoteAddr(); //returns last proxy on the list
        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers = (Map<String, List<String>>) message.get(Message.PROTOCOL_HEADERS);

        try {
            // Creates a case-insensitive header map when the message has none, so the put below
            // always has a target.
            if (headers == null) {
                headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                message.put(Message.PROTOCOL_HEADERS, headers);
            }
            // Overwrites any value already stored under ClientInfo<delimiter>OriginIp with a
            // one-element list.
            headers.put("ClientInfo" + delimiter.value() + "OriginIp", Arrays.asList(clientIp));
        } catch (Exception ex) {
            throw new Fault(ex);
        }
    }

}
