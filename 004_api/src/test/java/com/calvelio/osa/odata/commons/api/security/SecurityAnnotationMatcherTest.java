/*
 * Checks how the security annotation matcher accepts or refuses calls on an annotated repository
 * and on an annotated operation. It compares the client id, tenant and product id of the service
 * context's request info, and the roles or authorities of its security token, with the values the
 * annotations require. A domain property can replace an annotation value. A refusal is an
 * OsaAuthorizationException whose status tells the cases apart: 401 when a role is needed and no
 * token is set, 403 when a value, role or authority does not match.
 */
package com.calvelio.osa.odata.commons.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvelio.osa.common.odata.api.AuthenticationType;
import com.calvelio.osa.common.odata.api.ProductId;
import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.common.odata.api.message.ClientId;
import com.calvelio.osa.common.odata.api.message.OsaClientInfo;
import com.calvelio.osa.common.odata.api.message.RequestInfo;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.exceptions.OsaAuthorizationException;
import com.calvelio.osa.commons.security.JsonTokenHandler;
import com.calvelio.osa.commons.security.JsonTokenHandlerImpl;
import com.calvelio.osa.commons.security.OsaXmlSecurityProvider;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.annotations.MappedEntitySet;
import com.calvelio.osa.odata.commons.core.annotations.MappedOperationSet;
import com.calvelio.osa.odata.commons.core.annotations.Secured;
import com.calvelio.osa.odata.commons.core.annotations.SecuredDelete;
import com.calvelio.osa.odata.commons.core.annotations.SecuredGet;
import com.calvelio.osa.odata.commons.core.annotations.SecuredOperation;
import com.calvelio.osa.odata.commons.core.annotations.SecuredPut;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;
import com.calvelio.osa.odata.commons.core.server.ServiceOperations;
import com.calvelio.osa.odata.commons.core.server.repository.Repository;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SecurityAnnotationMatcherTest {

    /**
     * Requirements of Orders: every method needs client id shop-app, GET also tenant t1, PUT
     * product id p-annotated (replaced by p1 through the domain property), DELETE role admin.
     */
    @MappedEntitySet(name = "Orders")
    @Secured(clientId = "shop-app")
    @SecuredGet(tenant = "t1")
    @SecuredPut(productId = "p-annotated")
    @SecuredDelete(role = "admin")
    static class OrderRepository implements Repository<String, String> {
        public EntityCollection<String> getAll(QueryHolder query) {
            return null;
        }

        public String getOne(QueryHolder query, String id) {
            return null;
        }

        public long getCount(CommonExpression filter) {
            return 0;
        }

        public void remove(String id) {
        }
    }

    @MappedOperationSet(name = "Reports")
    static class ReportOperations implements ServiceOperations {
        /**
         * run needs product id p1 and authority reports.run.
         */
        @SecuredOperation(productId = "p1", authority = "reports.run")
        public String run() {
            return "ok";
        }
    }

    private final SecurityAnnotationMatcher matcher;

    SecurityAnnotationMatcherTest() {
        Properties properties = new Properties();
        // domain configuration takes the place of the annotation's values
        properties.setProperty("security.service.secured.repository.Orders.put.productId", "p1");
        matcher = new SecurityAnnotationMatcher(new DomainConfiguration("shop", properties));
    }

    @AfterEach
    void clearContext() {
        Context.clearServiceContext();
    }

    /** Unsigned JWTs through the JSON token handler, registered as the OData token handler. */
    private static ODataDelegatingTokenHandler tokenHandler(Path workDir) {
        Properties properties = new Properties();
        properties.setProperty(JsonTokenHandler.SECURITY_JSONTOKEN_ALLOW_NONE, "true");
        OsaXmlSecurityProvider provider = new OsaXmlSecurityProvider();
        // The keystore file does not exist in the temporary directory, and the provider is allowed
        // to start without a persistent keystore.
        provider.setKeystorefile(workDir.resolve("absent.jks").toString());
        provider.setInitWithoutPersistentKeystore(true);
        provider.setCommonProperties(properties);
        JsonTokenHandlerImpl json = new JsonTokenHandlerImpl(provider, "idp");
        json.setCommonProperties(properties);
        ODataDelegatingTokenHandler handler = new ODataDelegatingTokenHandler(json, false);
        new ODataSecurityTokenFactory().setHandlers(List.of(handler));
        return handler;
    }

    /**
     * Writes client id, tenant and product id into the service context's request info and returns
     * it; the security token is not touched, so a token set by an earlier step may still be
     * present.
     */
    private static RequestInfo request(String clientId, String tenant, String productId) {
        RequestInfo info = Context.getServiceContext().getRequestInfo();
        info.setClientInfo(new OsaClientInfo());
        info.getClientInfo().setClientId(new ClientId());
        info.getClientInfo().getClientId().setId(clientId);
        info.setTenant(tenant);
        info.setProductId(new ProductId());
        info.getProductId().setId(productId);
        return info;
    }

    private static void assertRefused(Response.Status status, Executable call) {
        // The thrown exception's status must equal the expected one, so a 401 and a 403 refusal
        // are told apart.
        assertEquals(status, assertThrows(OsaAuthorizationException.class, call).getStatus());
    }

    @Test
    void securedCallsPassOrAreRefusedByPrincipal(@TempDir Path workDir) throws Exception {
        ODataDelegatingTokenHandler tokens = tokenHandler(workDir);
        // alice gets role admin and bob authority reports.run; neither gets the other.
        SecurityToken admin = tokens.createSecurityToken("alice", "ticket-1", AuthenticationType.IdAndPassword);
        tokens.addRole(admin, "admin");
        SecurityToken reporter = tokens.createSecurityToken("bob", "ticket-2", AuthenticationType.IdAndPassword);
        tokens.addAuthority(reporter, "reports.run");

        OrderRepository orders = new OrderRepository();
        request("shop-app", "t1", "p1");
        // GET passes on tenant t1 and PUT on product p1, the configured value, though the
        // annotation names p-annotated; DELETE with no token is 401.
        matcher.matchSecuredRepository(orders, ODataHttpMethod.GET);
        matcher.matchSecuredRepository(orders, ODataHttpMethod.PUT);
        assertRefused(Response.Status.UNAUTHORIZED, () -> matcher.matchSecuredRepository(orders, ODataHttpMethod.DELETE));
        request("shop-app", "t1", "p1").setSecurityToken(admin);
        matcher.matchSecuredRepository(orders, ODataHttpMethod.DELETE);
        request("shop-app", "t1", "p1").setSecurityToken(reporter);
        // bob's token has an authority but not role admin, so DELETE is 403, not 401.
        assertRefused(Response.Status.FORBIDDEN, () -> matcher.matchSecuredRepository(orders, ODataHttpMethod.DELETE));

        // Tenant t2 fails GET, and p-annotated fails PUT because the domain property's p1 has
        // replaced the annotation value.
        request("shop-app", "t2", "p-annotated");
        assertRefused(Response.Status.FORBIDDEN, () -> matcher.matchSecuredRepository(orders, ODataHttpMethod.GET));
        assertRefused(Response.Status.FORBIDDEN, () -> matcher.matchSecuredRepository(orders, ODataHttpMethod.PUT));
        // web-app fails the class-level client id, so GET is refused though tenant and product
        // match.
        request("web-app", "t1", "p1");
        assertRefused(Response.Status.FORBIDDEN, () -> matcher.matchSecuredRepository(orders, ODataHttpMethod.GET));

        ReportOperations reports = new ReportOperations();
        Method run = ReportOperations.class.getMethod("run");
        // The operation names no tenant, so null passes; bob with p1 passes, p2 fails the product
        // id, and alice lacks authority reports.run despite role admin.
        request("any", null, "p1").setSecurityToken(reporter);
        matcher.matchSecuredOperation(reports, run);
        request("any", null, "p2").setSecurityToken(reporter);
        assertRefused(Response.Status.FORBIDDEN, () -> matcher.matchSecuredOperation(reports, run));
        request("any", null, "p1").setSecurityToken(admin);
        assertRefused(Response.Status.FORBIDDEN, () -> matcher.matchSecuredOperation(reports, run));
    }
}
