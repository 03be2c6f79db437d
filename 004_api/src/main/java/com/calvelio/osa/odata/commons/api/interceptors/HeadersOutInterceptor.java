/*
 * At the marshal phase, copies the service context's response metadata into the outgoing protocol
 * headers: correlation, instance, product and resource ids, extension items, extra response
 * headers and fault markers. It then clears the service and client contexts, so it is the last
 * reader of that per-request state, and anything that needs it must run earlier. Header names join
 * their parts with the configured delimiter, which is DOT by default.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.common.odata.api.message.ResponseInfo;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.odata.commons.api.utils.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cxf.interceptor.AbstractOutDatabindingInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;

/**
 * Interceptor to insert the response info in the cxf response headers.
 */
public class HeadersOutInterceptor extends AbstractOutDatabindingInterceptor {

    private DomainConfiguration.HeaderNameDelimiter delimiter = DomainConfiguration.HeaderNameDelimiter.DOT;

    public HeadersOutInterceptor() {
        super(Phase.MARSHAL);
    }

    public HeadersOutInterceptor(DomainConfiguration.HeaderNameDelimiter delimiter){
        this();
        this.delimiter = delimiter;
    }

    public void handleMessage(Message message)
            throws Fault {

        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers = (Map<String, List<String>>) message.get(Message.PROTOCOL_HEADERS);
        try {
            // A map created here is case insensitive, so later puts replace headers whose names
            // differ only in case.
            if (headers == null) {
                headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                message.put(Message.PROTOCOL_HEADERS, headers);
            }
            // Each put below replaces any list already stored under that name.
            ResponseInfo responseInfo = Context.getServiceContext().getResponseInfo();
            if(responseInfo.getCorrelationId() != null) {
                headers.put("CorrelationId", Arrays.asList(responseInfo.getCorrelationId().getId()));
            }
            if(responseInfo.getInstanceId() != null) {
                // The instance id goes out twice, under ClientInfo<delimiter>InstanceId and under
                // plain InstanceId.
                headers.put("ClientInfo" + delimiter.value() + "InstanceId", Arrays.asList(responseInfo.getInstanceId().getId()));
                headers.put("InstanceId", Arrays.asList(responseInfo.getInstanceId().getId()));
            }
            if(responseInfo.getProductId() != null) {
                headers.put("ProductId", Arrays.asList(responseInfo.getProductId().getId()));
            }

            if(responseInfo.getResourceId() != null) {
                headers.put("ResourceId", Arrays.asList(responseInfo.getResourceId()));
            }

            if(responseInfo.getExtensionItems() != null) {
                for (ExtensionItem ei : responseInfo.getExtensionItems()) {
                    // Each item becomes its own header; for example, key "region" with DOT gives
                    // ResponseInfo.ExtensionItem.region.
                    headers.put("ResponseInfo" + delimiter.value() + "ExtensionItem" + delimiter.value() + ei.getKey(), Arrays.asList(ei.getValue()));
                }
            }

            for (Map.Entry<String, String> extraHeader : Context.getServiceContext().getResponseExtraHeaders().entrySet()) {
                // Only the Content-Type entry is conditional; all other extra headers are copied
                // as they are.
                if(extraHeader.getKey().equals("Content-Type")) {
                    String inMessageContentType = (String) message.get("Content-Type");
                    boolean isBatchResult=false;
                    //A multipart content type marks a batch response, whose content type is kept
                    if(inMessageContentType != null && !inMessageContentType.isEmpty()){
                        if (inMessageContentType.contains("multipart")){
                            isBatchResult=true;
                        }else isBatchResult=false;
                    }
                    // With no content type on the message, isBatchResult stays false and the extra
                    // Content-Type is written.
                    if(!isBatchResult){
                        headers.put(extraHeader.getKey(), Arrays.asList(extraHeader.getValue()));
                    }
                }else{
                    headers.put(extraHeader.getKey(), Arrays.asList(extraHeader.getValue()));
                }
            }

            // Fault markers are taken from the service context's extra headers, not from its
            // response extra headers, and are copied only when set.
            String faultItem = Context.getServiceContext().getExtraHeaders().get("Fault.Type");
            if(faultItem!=null){
                headers.put("Fault.Type", Arrays.asList(faultItem));
            }
            faultItem = Context.getServiceContext().getExtraHeaders().get("Fault");
            if(faultItem!=null){
                headers.put("Fault", Arrays.asList(faultItem));
            }

            // Clearing ends the request's per-thread context, so it must come after every header
            // above has been read.
            Context.clearServiceContext();
            Context.clearClientContext();
        } catch (Exception ex) {
            // Any exception while building the headers is rethrown as a CXF Fault.
            throw new Fault(ex);
        }
    }
}
