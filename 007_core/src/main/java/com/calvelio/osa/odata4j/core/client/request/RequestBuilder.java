/*
 * Turns the options held by a QueryBuilder (filter, paging, expands, selects, order-bys, custom
 * query options and headers) into odata4j consumer requests. Each public factory method asks the
 * ConsumerFactory for a consumer chosen by the custom headers and copies those headers onto the
 * returned wrapper. It then applies query options through populateEntitiesRequest or
 * populateEntityRequest and usually wraps the result in an Impl adapter. The QueryBuilder and the
 * function-parameter map live in ThreadLocals filled by the constructor, so every later call must
 * run on the constructing thread, and clean empties both for that thread.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.client.request.CreateEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.DeleteEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetCountRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntitiesRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetEntityRequest;
import com.calvelio.osa.odata.commons.core.client.request.GetStreamRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationMediaRequest;
import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;
import com.calvelio.osa.odata.commons.core.client.request.UpdateEntityRequest;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderExpressionVisitor;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.odata4j.core.client.ConsumerFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.odata4j.consumer.ConsumerFunctionCallRequest;
import org.odata4j.core.OEntity;
import org.odata4j.core.OObject;
import org.odata4j.core.OQueryRequest;
import org.odata4j.core.ORelatedEntitiesLink;
import org.odata4j.core.ORelatedEntityLink;
import org.odata4j.internal.FeedCustomizationMapping;

/**
 * Utilities class for building requests.
 * <p/>
 * Builds the requests and transforms them to use odata4j classes.
 * 
 */
public class RequestBuilder {

    /**
     * Function parameters in insertion order; getOperationRequest and getOperationMediaRequest
     * copy them onto the function call in that order.
     */
    private ThreadLocal<Map<String, OObject>> parameters = new ThreadLocal<>();
    /**
     * Source of every option and header used below; a ThreadLocal returns only what was set on the
     * current thread, so on any other thread get() yields null.
     */
    private ThreadLocal<QueryBuilder> queryBuilder = new ThreadLocal<>();

    /**
     * Both ThreadLocals are filled for the calling thread only, starting with an empty parameter
     * map.
     */
    public RequestBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder.set(queryBuilder);
        this.parameters.set(new LinkedHashMap<>());
    }

    /**
     * Putting a name a second time replaces its value but keeps the position of the first
     * insertion.
     */
    public void addParameter(String name, OObject value) {
        this.parameters.get().put(name, value);
    }

    /**
     * The custom header map both selects the consumer and is copied onto the wrapper; a create
     * takes no query options.
     */
    public <T> CreateEntityRequest createEntityRequest(ConsumerFactory consumerFactory,
                                                       String entitySetName,
                                                       FeedCustomizationMapping fcMapping) {
        CreateEntityRequestWrapper<T> requestWrapper = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders()).createEntityRequest(entitySetName, fcMapping);
        requestWrapper.setHeaders(queryBuilder.get().getCustomHeaders());
        return new CreateEntityRequestImpl<>(requestWrapper);
    }

    /**
     * The key, the merge flag and the entity go straight to the consumer; like a create, no query
     * options are applied.
     */
    public <T> UpdateEntityRequest updateEntityRequest(ConsumerFactory consumerFactory,
                                                       String entitySetName,
                                                       FeedCustomizationMapping fcMapping,
                                                       Object id,
                                                       boolean isMergeRequest, OEntity oEntity) {
        UpdateEntityRequestWrapper<T> requestWrapper = consumerFactory.getConsumer(queryBuilder.
                get().getCustomHeaders()).updateEntityRequest(entitySetName, fcMapping, id, isMergeRequest, oEntity);
        requestWrapper.setHeaders(queryBuilder.get().getCustomHeaders());
        return new UpdateEntityRequestImpl<>(requestWrapper);
    }

    /**
     * derivedType is applied only when non-null; a delete takes no query options.
     */
    public DeleteEntityRequest deleteEntityRequest(ConsumerFactory consumerFactory,
                                                   String entitySetName,
                                                   Object id,
                                                   String derivedType) {
        DeleteEntityRequestWrapper requestWrapper = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders()).deleteEntityRequest(entitySetName, id);
        if (derivedType != null) {
            requestWrapper.derivedType(derivedType);
        }
        requestWrapper.setHeaders(queryBuilder.get().getCustomHeaders());
        return new DeleteEntityRequestImpl(requestWrapper);
    }

    /**
     * The full set of collection options (filter, paging, custom, navigation, expand, select,
     * order) is applied before the wrapper is adapted.
     */
    public <T> GetEntitiesRequest<T> getEntitiesRequest(ConsumerFactory consumerFactory,
                                                        String entitySetName,
                                                        String derivedType) {
        GetEntitiesRequestWrapper<T> requestWrapper = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders()).getEntitiesRequest(entitySetName, derivedType);
        requestWrapper.setHeaders(queryBuilder.get().getCustomHeaders());
        populateEntitiesRequest(requestWrapper);
        return new GetEntitiesRequestImpl<>(requestWrapper);
    }

    /**
     * Returns the wrapper itself rather than an adapter, and only $expand and $select are applied
     * because a single related entity is addressed.
     */
    public GetEntityRequestWrapper<OEntity> getRelatedEntityQuery(ConsumerFactory consumerFactory,
                                                                  ORelatedEntityLink link) {

        GetEntityRequestWrapper<OEntity> requestWrapper = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders()).getEntity(link);
        requestWrapper.setHeaders(queryBuilder.get().getCustomHeaders());
        populateEntityRequest(requestWrapper);
        return requestWrapper;
    }

    /**
     * Unlike the other factory methods, this one copies no custom headers onto the returned
     * request; it applies every collection option.
     */
    public OQueryRequest<OEntity> getRelatedEntitiesQuery(ConsumerFactory consumerFactory,
                                                          ORelatedEntitiesLink link) {
        OQueryRequest<OEntity> request = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders()).getEntities(link);
        populateEntitiesRequest(request);
        return request;
    }

    /**
     * Applies only $expand and $select, the options that fit a single entity; empty lists add
     * nothing.
     */
    private <T> void populateEntityRequest(GetEntityRequestWrapper<T> request) {
        if (!queryBuilder.get().getExpands().isEmpty()) {
            request = request.expand(buildExpand());
        }

        if (!queryBuilder.get().getSelects().isEmpty()) {
            request = request.select(buildSelect());
        }
    }

    /**
     * Each option is added only when the QueryBuilder holds it, in a fixed order: filter, top,
     * skiptoken or skip, inlinecount, custom options, navigation, expand, select, orderby. The
     * filter is passed without encoding here, while custom keys and values are encoded.
     */
    private <T> void populateEntitiesRequest(OQueryRequest<T> request) {
        if (queryBuilder.get().getFilter() != null) {
            request = request.filter(queryBuilder.get().getFilter());
        }
        if (queryBuilder.get().getTop() != null) {
            request = request.top(queryBuilder.get().getTop());
        }
        Integer skip = queryBuilder.get().getSkip();
        // skiptoken and skip cannot coexist
        if (queryBuilder.get().getSkipToken() != null) {
            // With skip 20 and skip token abc, only $skiptoken is sent and $skip is dropped.
            skip = null;
            // The token is quoted before encoding, so abc becomes 'abc' and is then encoded
            // without adding further quotes.
            request = request.custom("$skiptoken", (String) Utils.encodeWithoutQuote("'" + queryBuilder.get().getSkipToken() + "'", false));
        }
        if (skip != null) {
            request = request.skip(skip);
        }

        // Any non-null inline-count value switches inlinecount on; the value itself is not
        // forwarded.
        if (queryBuilder.get().getInlineCount() != null) {
            request = request.inlineCount();
        }
        if (queryBuilder.get().getCustom() != null) {
            for (Map.Entry<String, String> entry : queryBuilder.get().getCustom().entrySet()) {
                request = request.custom((String) Utils.encode(entry.getKey()), (String) Utils.encode(entry.getValue()));
            }
        }

        // Navigation needs both a key value and a navigation property; either one alone is
        // ignored.
        if (queryBuilder.get().getKeyValue() != null && queryBuilder.get().getNavProperty() != null) {
            request = request.nav(queryBuilder.get().getKeyValue(), queryBuilder.get().getNavProperty());
        }

        if (!queryBuilder.get().getExpands().isEmpty()) {
            request = request.expand(buildExpand());
        }
        if (!queryBuilder.get().getSelects().isEmpty()) {
            request = request.select(buildSelect());
        }
        if (!queryBuilder.get().getOrderBys().isEmpty()) {
            request = request.orderBy(buildOrderBy());
        }
    }

    /**
     * Applies only derivedType, filter and top; skip, ordering, expand and select play no part in
     * a count. The filter is encoded here using isUrlDoubleEscape, unlike in
     * populateEntitiesRequest.
     */
    public GetCountRequest getCountRequest(ConsumerFactory consumerFactory,
                                           String entitySetName,
                                           String derivedType,
                                           boolean isUrlDoubleEscape) {
        GetCountRequestWrapper requestWrapper = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders()).getCountRequest(entitySetName);
        requestWrapper.setHeaders(queryBuilder.get().getCustomHeaders());

        if (derivedType != null) {
            requestWrapper.derivedType(derivedType);
        }
        if (queryBuilder.get().getFilter() != null) {
            requestWrapper.filter((String) Utils.encodeWithoutQuote(queryBuilder.get().getFilter(), isUrlDoubleEscape));
        }
        if (queryBuilder.get().getTop() != null) {
            requestWrapper.top(queryBuilder.get().getTop());
        }
        GetCountRequest request = new GetCountRequestImpl(requestWrapper);
        return request;
    }

    /**
     * The navigation property is appended first and the custom query string is then appended
     * through nav as well. With nav Orders and custom {a=1}, the nav calls receive Orders and then
     * ?a=1; expand and select follow.
     */
    public <T> GetEntityRequest<T> getEntityRequest(ConsumerFactory consumerFactory,
                                                    String entitySetName,
                                                    String derivedType,
                                                    Object id,
                                                    boolean isUrlDoubleEscape) {
        GetEntityRequestWrapper<T> requestWrapper = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders()).getEntity(entitySetName, derivedType, id);
        requestWrapper.setHeaders(queryBuilder.get().getCustomHeaders());
        if (queryBuilder.get().getNavProperty() != null) {
            requestWrapper.nav(queryBuilder.get().getNavProperty());
        }
        String customParams = buildCustomParams(isUrlDoubleEscape);
        if (!customParams.isEmpty()) {
            requestWrapper.nav(customParams);
        }
        populateEntityRequest(requestWrapper);

        GetEntityRequest<T> request = new GetEntityRequestImpl<>(requestWrapper);
        return request;
    }

    public <T> GetStreamRequest<T> getStreamRequest(ConsumerFactory consumerFactory,
                                                    String entitySetName,
                                                    Object id,
                                                    boolean isUrlDoubleEscape) {
        GetStreamRequestWrapper<T> requestWrapper = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders()).getStreamRequest(entitySetName, id);
        requestWrapper.setHeaders(queryBuilder.get().getCustomHeaders());
        // $value indicates that we're accessing the entity's stream resource
        String navUrl = "$value" + buildCustomParams(isUrlDoubleEscape);
        requestWrapper.nav(navUrl);

        GetStreamRequestImpl<T> request = new GetStreamRequestImpl<>(requestWrapper);
        return request;
    }

    /**
     * Same URL as getStreamRequest, but it returns the wrapper itself; the cast narrows the result
     * of nav back to GetStreamRequestWrapper.
     */
    public GetStreamRequestWrapper<OEntity> getStreamQuery(ConsumerFactory consumerFactory,
                                                           String entitySetName,
                                                           Object id,
                                                           boolean isUrlDoubleEscape) {
        GetStreamRequestWrapper<OEntity> request = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders()).getStreamRequest(entitySetName, id);
        request.setHeaders(queryBuilder.get().getCustomHeaders());
        // $value indicates that we're accessing the entity's stream resource
        String navUrl = "$value" + buildCustomParams(isUrlDoubleEscape);
        request = (GetStreamRequestWrapper) request.nav(navUrl);

        return request;
    }

    /**
     * Builds the custom options as a query string in map iteration order. For example {a=1, b=2}
     * gives ?a=1&b=2, with each key and value encoded. A null or empty map gives an empty string,
     * so callers can append it unconditionally.
     */
    private String buildCustomParams(boolean isUrlDoubleEscape) {
        String navUrl = "";
        if (queryBuilder.get().getCustom() != null && !queryBuilder.get().getCustom().isEmpty()) {
            navUrl = "?";
            Iterator<Map.Entry<String, String>> entries = queryBuilder.get().getCustom().entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                String key = entry.getKey();
                String value = entry.getValue();
                navUrl += Utils.encode(key, isUrlDoubleEscape) + "=" + Utils.encode(value, isUrlDoubleEscape);
                if (entries.hasNext()) {
                    navUrl += "&";
                }
            }
        }
        return navUrl;
    }

    public OperationRequest getOperationRequest(ConsumerFactory consumerFactory,
                                                String functionName,
                                                boolean isStream,
                                                ODataHttpMethod httpMethod) {
        // A null httpMethod passes a null method name to the consumer; otherwise the enum
        // constant's name is used.
        String httpMethodName = null;
        if (httpMethod != null) {
            httpMethodName = httpMethod.name();
        }
        FunctionRequestWrapper requestWrapper = consumerFactory.getConsumer(queryBuilder.get().getCustomHeaders()).functionRequest(functionName, httpMethodName);
        requestWrapper.setHeaders(queryBuilder.get().getCustomHeaders());
        if (isStream) {
            requestWrapper.asStream();
        }
        // The cast requires the consumer's function wrapper to be a ConsumerFunctionCallRequest;
        // parameter names are encoded but values are passed as OObjects.
        for (Map.Entry<String, OObject> entry : this.parameters.get().entrySet()) {
            ((ConsumerFunctionCallRequest) requestWrapper).parameter((String) Utils.encode(entry.getKey()), entry.getValue());
        }
        // Function calls also accept collection options, so filter, paging and ordering apply here
        // as well.
        populateEntitiesRequest(requestWrapper);
        OperationRequest request = new OperationRequestImpl<>(requestWrapper);

        return request;
    }

    /**
     * Always requests a stream result; the two-argument functionRequest form is not used, so no
     * HTTP method is passed.
     */
    public OperationMediaRequest<MediaStreamWrapper> getOperationMediaRequest(ConsumerFactory consumerFactory,
                                                                              String functionName) {
        FunctionRequestWrapper requestWrapper = consumerFactory.getConsumer(queryBuilder.get().
                getCustomHeaders()).functionRequest(functionName).asStream();
        requestWrapper.setHeaders(queryBuilder.get().getCustomHeaders());
        for (Map.Entry<String, OObject> entry : this.parameters.get().entrySet()) {
            ((ConsumerFunctionCallRequest) requestWrapper).parameter((String) Utils.encode(entry.getKey()), entry.getValue());
        }
        populateEntitiesRequest(requestWrapper);
        return new OperationMediaRequestImpl(requestWrapper);
    }

    /**
     * Joins the expand paths with commas and no encoding, e.g. [A, B/C] gives A,B/C.
     */
    private String buildExpand() {
        return buildParametersString(queryBuilder.get().getExpands(), ",");
    }

    private String buildSelect() {
        return buildParametersString(queryBuilder.get().getSelects(), ",");
    }

    /**
     * An expression with a property name becomes the encoded name followed by asc or desc, and any
     * direction other than ASCENDING gives desc. Other expressions are rendered by
     * OrderExpressionVisitor. For example, Name ascending and Age descending give Name asc,Age
     * desc.
     */
    private String buildOrderBy() {
        StringBuilder result = new StringBuilder();
        if (!queryBuilder.get().getOrderBys().isEmpty()) {
            Iterator<OrderByExpression> item = queryBuilder.get().getOrderBys().iterator();
            while (item.hasNext()) {
                OrderByExpression expression = item.next();
                if (expression.getPropertyName() != null) {
                    result.append((String) Utils.encode(expression.getPropertyName()));
                    result.append(" ");
                    if (expression.getDirection() == OrderByExpression.Direction.ASCENDING) {
                        result.append("asc");
                    } else {
                        result.append("desc");
                    }
                } else {
                    result.append(OrderExpressionVisitor.asString(expression, true));
                }
                result.append(item.hasNext() ? "," : "");
            }
        }
        return result.toString();
    }

    /**
     * The delimiter goes only between items and never after the last, and an empty list yields an
     * empty string.
     */
    private static String buildParametersString(List<String> params, String delimiter) {
        StringBuilder result = new StringBuilder();
        if (!params.isEmpty()) {
            Iterator<String> item = params.iterator();
            while (item.hasNext()) {
                result.append(item.next());
                result.append(item.hasNext() ? delimiter : "");
            }
        }
        return result.toString();
    }

    /**
     * Writes into the QueryBuilder's own header map, so every request built afterwards on this
     * thread both selects its consumer by it and carries it.
     */
    public void addHeader(String name, String value) {
        this.queryBuilder.get().getCustomHeaders().put(name, value);
    }

    /**
     * Removes both values for the calling thread only; on that thread, later builder calls find
     * null in the ThreadLocals.
     */
    @PreDestroy
    public void clean() {
        this.parameters.remove();
        this.queryBuilder.remove();
    }
}
