/*
 * Creates a media link entity in three HTTP exchanges. execute POSTs the raw stream to the entity
 * set and takes the new entity's URL from the Location response header. It then PATCHes that URL
 * with the properties and links gathered beforehand and finally GETs it, parsing the reply into
 * the result. Properties, links and inline entities come from the fluent methods inherited from
 * AbstractConsumerEntityPayloadRequest and must be set before execute. For batching, formatRequest
 * serialises only the stream POST, and the public getResult parses a textual entry payload.
 */
package com.calvelio.osa.odata4j.core.client.request;

import com.calvelio.osa.commons.utils.HttpHeaders;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.core4j.Enumerable;
import org.odata4j.consumer.AbstractConsumerEntityPayloadRequest;
import org.odata4j.consumer.ConsumerBatchRequestHelper;
import org.odata4j.consumer.ODataClient;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.consumer.ODataClientResponse;
import org.odata4j.core.OCreateRequest;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.Entry;
import org.odata4j.format.FormatParser;
import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.FormatType;
import org.odata4j.format.Settings;
import org.odata4j.internal.EntitySegment;
import org.odata4j.internal.FeedCustomizationMapping;
import org.odata4j.internal.InternalUtil;

/**
 * Create request that posts a stream as a media link entity, then patches
 * its properties and reads the resulting entity back.
 *
 * @param <T>
 */
public class SaveStreamRequestWrapper<T> extends AbstractConsumerEntityPayloadRequest implements OCreateRequest<T>, BatchSupport {

    private final ODataClient client;
    /**
     * Holds one segment, added by the constructor, for the entity set and key.
     */
    private final List<EntitySegment> segments = new ArrayList<>();
    /**
     * setHeaders replaces the whole map rather than merging into it.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Sent as the body of the POST that getRequest builds.
     */
    private InputStream stream;
    private OEntity parent;
    private String navProperty;
    private final FeedCustomizationMapping fcMapping;

    public SaveStreamRequestWrapper(T updateRoot,
                                    ODataClient client,
                                    String serviceRootUri,
                                    EdmDataServices metadata,
                                    String entitySetName,
                                    OEntityKey key,
                                    InputStream stream,
                                    FeedCustomizationMapping fcMapping) {
        super(entitySetName, serviceRootUri, metadata);
        this.client = client;
        this.stream = stream;
        this.fcMapping = fcMapping;
        segments.add(new EntitySegment(entitySetName, key));
    }

    /**
     * synchronized so that two calls on one instance cannot interleave their POST, PATCH and GET.
     * The entity type is looked up only when the mapping names one; otherwise null goes into the
     * patch entry.
     */
    public synchronized T execute() throws ODataProducerException {

        EdmEntitySet ees = metadata.getEdmEntitySet(entitySetName);

        EdmEntityType entityType = null;
        if (fcMapping != null && fcMapping.entityTypeFQName != null) {
            entityType = (EdmEntityType) metadata.findEdmEntityType(fcMapping.entityTypeFQName);
        }

        // first save stream as media link entity
        HashMap<String, String> inputHeaders = new HashMap<>();
        ODataClientRequest request = getRequest(inputHeaders);
        ODataClientResponse createEntityResponse = client.createEntity(request);
        // The header name is matched without regard to case.
        String location = HttpHeaders.getFirstIgnoreCase(createEntityResponse.getHeaders(), "Location");
        // the properties are sent in a separate update of the created entity
        createEntityResponse.close();
        // The PATCH body comes from the props and links gathered through the fluent methods,
        // serialised for the entity set and optional type.
        ODataClientRequest patchRequest = ODataClientRequest.patch(location,
                client.createRequestEntry(ees, entityType, null, super.props, super.links));
        patchRequest.getHeaders().put("Content-Type", "Empty");
        patchRequest.getHeaders().put("Content-Length", "Empty");
        client.updateEntity(patchRequest);
        // Get the entity
        ODataClientRequest getRequest = ODataClientRequest.get(location);
        getRequest.getHeaders().put("Content-Length", "Empty");
        ODataClientResponse getEntityResponse = client.getEntity(getRequest);

        return getResult(getEntityResponse);
    }

    private ODataClientRequest getRequest(Map<String, String> headers) {

        String path = "/" + entitySetName;
        ODataClientRequest request = new ODataClientRequest("POST", serviceRootUri + path, prepareSlugHeaders(), null, stream);
        request.getHeaders().putAll(headers);
        request.getHeaders().put("Content-Type", MediaType.APPLICATION_OCTET_STREAM_TYPE.toString());
        request.getHeaders().put("Accept", "*/*");

        return request;
    }

    private Map<String, String> prepareSlugHeaders() {
        Map<String, String> slugHeaders = new HashMap<>();
        slugHeaders.put("Slug", "1");
        return slugHeaders;
    }

    /**
     * Builds the entity from the gathered props and links locally, without contacting the service.
     */
    public T get() {
        EdmEntitySet entitySet = metadata.getEdmEntitySet(entitySetName);

        return (T) OEntities.createRequest(entitySet, props, links);
    }

    @Override
    public OCreateRequest<T> properties(OProperty<?>... props) {
        return super.properties(this, props);
    }

    public OCreateRequest<T> properties(Iterable<OProperty<?>> props) {
        return super.properties(this, props);
    }

    public OCreateRequest<T> link(String navProperty, OEntity target) {
        return super.link(this, navProperty, target);
    }

    public OCreateRequest<T> link(String navProperty, OEntityKey targetKey) {
        return super.link(this, navProperty, targetKey);
    }

    /**
     * Both arguments must be non-null; otherwise an IllegalArgumentException is thrown and any
     * earlier parent and navProperty stay in place. The values are only kept for the two getters
     * below.
     */
    public OCreateRequest<T> addToRelation(OEntity parent, String navProperty) {
        if (parent != null && navProperty != null) {
            this.parent = parent;
            this.navProperty = navProperty;
        } else {
            throw new IllegalArgumentException("please provide the parent and the navProperty");
        }
        return this;
    }

    public OCreateRequest<T> inline(String navProperty, OEntity... entities) {
        return super.inline(this, navProperty, entities);
    }

    public OCreateRequest<T> inline(String navProperty, Iterable<OEntity> entities) {
        // The iterable is copied into an array so the varargs inline of the superclass can be
        // reused.
        return super.inline(this, navProperty, Enumerable.create(entities).toArray(OEntity.class));
    }

    public OEntity getParent() {
        return parent;
    }

    public String getNavProperty() {
        return navProperty;
    }

    @SuppressWarnings("unchecked")
    private T getResult(ODataClientResponse response) {
        ODataVersion version = InternalUtil.getDataServiceVersion(HttpHeaders.getFirstIgnoreCase(response.getHeaders(), "DataServiceVersion"));
        Entry entry = getResult(version, client.getFeedReader(response));
        response.close();
        return (T) entry.getEntity();
    }

    private Entry getResult(ODataVersion version, Reader reader) {
        // The parser uses the client's format type and the metadata for this entity set.
        FormatParser<Entry> parser = FormatParserFactory.getParser(Entry.class, client.getFormatType(), new Settings(version, metadata, entitySetName, null));
        return parser.parse(reader);
    }

    /**
     * The payload is cast to String, so any other payload type fails with a ClassCastException;
     * parsing uses the client's format type.
     */
    public Object getResult(ODataVersion version, Object payload, FormatType formatType) {
        Entry entry = getResult(version, client.getFeedReader((String) payload));
        return entry.getEntity();
    }

    /**
     * Only the stream POST is serialised for the batch; the PATCH and GET that execute performs
     * are not included.
     */
    public String formatRequest(FormatType formatType, Map<String, String> headers) {
        ODataClientRequest request = getRequest(headers);
        return ConsumerBatchRequestHelper.formatSingleRequest(request, formatType);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

}
