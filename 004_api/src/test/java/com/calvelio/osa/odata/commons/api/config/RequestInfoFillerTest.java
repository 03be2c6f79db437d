/*
 * Checks the round trip of request metadata. Incoming headers, read through a CXF HttpHeaders view
 * or through a plain name-to-value map, fill the request info of the service context. The same
 * values, patched into the client context, then come out again as outgoing headers. setUp builds
 * an instance configuration for domain "shop" from two properties, points its work path at a JUnit
 * temporary directory and gives the filler a permissions token factory built only from flat JSON
 * map handlers. The contexts are reached through static Context calls, so clearContexts empties
 * them after each test to keep one test's values out of the next.
 */
package com.calvelio.osa.odata.commons.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.calvelio.osa.common.odata.api.message.RequestInfo;
import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.security.FlatJsonMapPermissionsHandler;
import com.calvelio.osa.commons.security.OsaSecurityNamespaceContext;
import com.calvelio.osa.commons.security.SecurityTokenFactory;
import com.calvelio.osa.odata.commons.api.security.DefaultFactoryProvider;
import com.calvelio.osa.odata.commons.api.security.PermissionsTokenFactory;
import com.calvelio.osa.odata.commons.api.security.PermissionsWrapper;
import com.calvelio.osa.odata.commons.api.security.SecurityTokenHolder;
import com.calvelio.osa.odata.commons.api.utils.ClientContext;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.api.utils.ServiceContext;
import com.calvelio.osa.odata.commons.core.config.InstanceConfiguration;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class RequestInfoFillerTest {

    @TempDir
    Path workDir;
    private InstanceConfiguration instance;
    private DefaultRequestInfoFiller filler;

    @BeforeEach
    void setUp() throws Exception {
        Properties properties = new Properties();
        // odata.use-auth-header is true, and the first test sends its security token in the
        // Authorization header as a Bearer value, which the filler then reads.
        properties.setProperty("odata.use-auth-header", "true");
        // This domain.version value reappears as the client info's domain version after the fills.
        properties.setProperty("domain.version", "2.1");
        instance = new InstanceConfiguration(new DomainConfiguration("shop", properties));
        // The temporary directory is joined as a string with a trailing "/" appended.
        instance.setOsaWorkPath(workDir + "/");
        DefaultFactoryProvider factories = new DefaultFactoryProvider();
        // The first argument is the list of handlers and the second the default; both are the flat
        // JSON map handler, which parses the "FJM {...}" Permissions header of the first test.
        factories.setPermissionsTokenFactory(new PermissionsTokenFactory(List.of(new FlatJsonMapPermissionsHandler()),
                new FlatJsonMapPermissionsHandler()));
        filler = new DefaultRequestInfoFiller(instance, "shop", factories);
    }

    @AfterEach
    void clearContexts() {
        Context.clearAllContexts();
    }

    /**
     * Builds a SOAP security token whose single element is a token-content element in the common
     * security namespace with text "subject-1", encodes it with SecurityTokenFactory and reads the
     * bytes as UTF-8; the first test expects that exact string back as the outgoing SecurityToken
     * header and "subject-1" inside the parsed token.
     */
    private static String encodedToken() throws Exception {
        Element content = DocumentBuilderFactory.newNSInstance().newDocumentBuilder().newDocument()
                .createElementNS(OsaSecurityNamespaceContext.NS_COMMMON, OsaSecurityNamespaceContext.LOCALNAME_TOKENCONTENT);
        content.setTextContent("subject-1");
        SecurityToken token = new SecurityToken();
        token.getSecurityTokenAny().add(content);
        return new String(SecurityTokenFactory.encodeSecurityToken(token), StandardCharsets.UTF_8);
    }

    @Test
    void requestHeadersFillTheServiceContext() throws Exception {
        String blob = encodedToken();
        // A case-insensitive TreeMap, so names match regardless of case; the same map is placed on
        // the CXF message as its protocol headers, which HttpHeadersImpl reads.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("CorrelationId", List.of("corr-1"));
        headers.put("ClientInfo.ClientId", List.of("shop-app"));
        headers.put("ClientInfo.InstanceTag", List.of("node-a"));
        headers.put("Tenant", List.of("t1"));
        headers.put("ProductId", List.of("p1"));
        // Two keys with spaces around the comma: the filler splits and trims them into ["k1",
        // "k2"], and the outgoing filler joins them back as "k1, k2".
        headers.put("X-Osa-Apikey", List.of("k1 , k2"));
        headers.put("Authorization", List.of("Bearer " + blob));
        headers.put("Permissions", List.of("FJM {\"orders\":[\"read\"]}"));
        // A header under the RequestInfo.ExtensionItem. prefix becomes an extension item keyed by
        // the rest of the name, here "Channel", and goes out again under the full name.
        headers.put("RequestInfo.ExtensionItem.Channel", List.of("web"));
        Message message = new MessageImpl();
        message.put(Message.PROTOCOL_HEADERS, headers);

        ServiceContext context = Context.getServiceContext();
        // The header fill reads each name from the iterator against the headers view;
        // fill(context) and the response info filler then run without headers, and the asserts
        // below show the domain version, the instance id and the response info values present
        // afterwards.
        filler.fill(context, headers.keySet().iterator(), new HttpHeadersImpl(message));
        filler.fill(context);
        new DefaultResponseInfoFiller(instance, "shop").fill(context);

        RequestInfo info = context.getRequestInfo();
        assertEquals("corr-1", info.getCorrelationId().getId());
        assertEquals("shop-app", info.getClientInfo().getClientId().getId());
        assertEquals("t1", info.getTenant());
        assertEquals("p1", info.getProductId().getId());
        assertEquals(List.of("k1", "k2"), info.getApikey());
        SecurityTokenHolder token = (SecurityTokenHolder) info.getSecurityToken();
        assertEquals("subject-1", ((Element) token.getSoapSecurityToken().getSecurityTokenAny().get(0)).getTextContent());
        assertEquals(Map.of("orders", List.of("read")), ((PermissionsWrapper) info.getPermissions()).getPermissionsMap());
        assertEquals("Channel", info.getExtensionItems().get(0).getKey());
        assertEquals("2.1", info.getClientInfo().getDomainVersion());
        assertEquals(instance.getInstanceId(), info.getClientInfo().getInstanceId().getId());
        assertEquals(instance.getInstanceId(), context.getResponseInfo().getInstanceId().getId());
        // assertSame: the response info holds the very same CorrelationId object as the request
        // info, not an equal copy.
        assertSame(info.getCorrelationId(), context.getResponseInfo().getCorrelationId());

        ClientContext client = Context.getClientContext();
        // Copies the server-side request info into the client context's request info, so the
        // outgoing filler sends what came in.
        DefaultRequestInfoFiller.patch(client.getRequestInfo(), info, true);
        Map<String, String> outgoing = new HashMap<>();
        // With the dot delimiter nested names are written as "ClientInfo.ClientId"; the version
        // argument "3.0" is sent as MaxDataServiceVersion, and the token goes out as the
        // SecurityToken header, not as Authorization.
        new RequestFiller(DomainConfiguration.HeaderNameDelimiter.DOT, false, false).fill(client, outgoing, "3.0");
        assertEquals("corr-1", outgoing.get("CorrelationId"));
        assertEquals("shop-app", outgoing.get("ClientInfo.ClientId"));
        assertEquals("node-a", outgoing.get("ClientInfo.InstanceTag"));
        assertEquals("t1", outgoing.get("Tenant"));
        assertEquals("p1", outgoing.get("ProductId"));
        assertEquals("k1, k2", outgoing.get("X-Osa-Apikey"));
        assertEquals(blob, outgoing.get("SecurityToken"));
        assertEquals("FJM {\"orders\":[\"read\"]}", outgoing.get("Permissions"));
        assertEquals("web", outgoing.get("RequestInfo.ExtensionItem.Channel"));
        assertEquals("3.0", outgoing.get("MaxDataServiceVersion"));
    }

    @Test
    void headerMapIsReadByItsNames() {
        Map<String, Object> headers = new LinkedHashMap<>();
        headers.put("Tenant", "t2");
        headers.put("ProductId", List.of("p2"));

        ServiceContext context = Context.getServiceContext();
        filler.fill(context, headers.keySet().iterator(), headers);
        assertEquals("t2", context.getRequestInfo().getTenant());
        assertEquals("p2", context.getRequestInfo().getProductId().getId());
    }
}
