/*
 * Builds OData request objects for one service whose root URI is fixed at construction. Each
 * factory hands the same client, root URI and client metadata to a library request class or to a
 * local wrapper, and the caller then runs that request. Overloads that take a raw key value turn
 * it into an OEntityKey and pass it to a fuller overload, so most paths end in one constructor
 * call per operation. Hrefs of related links are split by ParsedHref into entity set, key,
 * optional type cast and navigation property. A single Dump instance holds process-wide flags for
 * dumping request and response headers and bodies.
 */
package com.calvelio.osa.odata4j.core.client;

import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.client.request.BatchRequest;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;
import com.calvelio.osa.odata4j.core.client.request.BatchRequestImpl;
import com.calvelio.osa.odata4j.core.client.request.ChangeSetRequestImpl;
import com.calvelio.osa.odata4j.core.client.request.ChangeSetRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.ConsumerFunctionStreamCallRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.CreateEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.DeleteEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.FunctionRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.FunctionStreamRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetCountRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetEntitiesRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.GetStreamRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.SaveStreamRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.UpdateEntityRequestWrapper;
import com.calvelio.osa.odata4j.core.client.request.UpdateStreamRequestWrapper;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

import java.io.InputStream;
import java.util.Map;

import org.core4j.Enumerable;
import org.odata4j.consumer.ConsumerCountRequest;
import org.odata4j.consumer.ConsumerCreateEntityRequest;
import org.odata4j.consumer.ConsumerCreateLinkRequest;
import org.odata4j.consumer.ConsumerDeleteEntityRequest;
import org.odata4j.consumer.ConsumerDeleteLinkRequest;
import org.odata4j.consumer.ConsumerEntityModificationRequest;
import org.odata4j.consumer.ConsumerFunctionCallRequest;
import org.odata4j.consumer.ConsumerQueryEntitiesRequest;
import org.odata4j.consumer.ConsumerQueryLinksRequest;
import org.odata4j.consumer.ConsumerUpdateLinkRequest;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.core.EntitySetInfo;
import org.odata4j.core.OCountRequest;
import org.odata4j.core.OCreateRequest;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityDeleteRequest;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OEntityRequest;
import org.odata4j.core.OFunctionRequest;
import org.odata4j.core.OModifyRequest;
import org.odata4j.core.OObject;
import org.odata4j.core.OQueryRequest;
import org.odata4j.core.ORelatedEntitiesLink;
import org.odata4j.core.ORelatedEntityLink;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.FormatType;
import org.odata4j.internal.FeedCustomizationMapping;

/**
 * A consumer base class
 */
public abstract class AbstractConsumer implements Consumer {



    /**
     * Shared by every factory method below; getMetadata dereferences this field directly, so it
     * must be assigned before any request is built.
     */
    protected AbstractClient      client;
    protected String              schemaFile;
    protected String              namespace;
    protected final String        serviceRootUri;
    /**
     * Read only by batchRequest, which passes it to the batch implementation.
     */
    protected OData4jConfiguration odataConfiguration;

    /**
     * The dump settings for request and response headers and bodies.
     */
    public static final Dump dump = Dump.INSTANCE;

    @Override
    public AbstractClient getClient() {
        return client;
    }

    @Override
    public EdmDataServices getMetadata() {
        // Fetched through the client on each call; every request factory calls this and passes the
        // result to the request it builds.
        return client.getMetadata();
    }

    public void setHeaders(Map<String,String> headers) {
        client.setHeaders(headers);
    }

    @Override
    public void setFormat(ODataFormat format){
        // The format's type string is parsed into a FormatType and stored on the client that all
        // later requests from this consumer share.
        client.setFormatType(FormatType.parse(format.getType()));
    }

    /**
     * Only the root URI is set here; client and the other protected fields are left for subclasses
     * to assign.
     */
    protected AbstractConsumer(String serviceRootUri) {

        if (!serviceRootUri.endsWith("/"))
            serviceRootUri += "/";
        this.serviceRootUri = serviceRootUri;
    }


    @Override
    public String getServiceRootUri() {
        return serviceRootUri;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Enumerable<EntitySetInfo> getEntitySets() throws ODataProducerException {

        // A GET on the bare service root returns the service document, which lists the
        // collections.
        ODataClientRequest request = ODataClientRequest.get(getServiceRootUri());
        // The client returns an untyped iterable, so it is wrapped in an Enumerable and each
        // element is cast to EntitySetInfo; this is why unchecked warnings are suppressed.
        return Enumerable.create(getClient().getCollections(request)).cast(EntitySetInfo.class);
    }

    @Override
    public OQueryRequest<OEntity> getEntities(ORelatedEntitiesLink link) {
        // For a href such as "Products(5)/Items" the query starts from set "Products" and then
        // navigates from key 5 along "Items". Here any parsed type cast is dropped, because null
        // is passed as the cast.
        ParsedHref parsed = ParsedHref.parse(link.getHref());
        return getEntities(parsed.entitySetName,null).nav(parsed.entityKey, parsed.navProperty);
    }

    @Override
    public OQueryRequest<OEntity> getEntities(String entitySetHref, String entityCast) {
        return getEntities(OEntity.class, entitySetHref, entityCast);
    }

    @Override
    public <T> OQueryRequest<T> getEntities(Class<T> entityType, String entitySetHref, String entityCast) {
        return new ConsumerQueryEntitiesRequest<T>(this.getClient(), entityType,
                this.getServiceRootUri(), this.getMetadata(), entitySetHref, entityCast);
    }

    @Override
    public <T> GetEntitiesRequestWrapper<T> getEntitiesRequest(ORelatedEntitiesLink link) {
        // Unlike getEntities(link), this path keeps the parsed type cast and passes it on to the
        // wrapper.
        ParsedHref parsed = ParsedHref.parse(link.getHref());
        return this.getEntitiesRequest(parsed.entitySetName, parsed.entityCast).nav(parsed.entityKey, parsed.navProperty);
    }

    @Override
    public GetEntitiesRequestWrapper getEntitiesRequest(String entitySetHref, String entityCast) {
        return this.getEntitiesRequest(OEntity.class, entitySetHref, entityCast);
    }

    @Override
    public <T> GetEntitiesRequestWrapper<T> getEntitiesRequest(Class<T> entityType, String entitySetHref, String entityCast) {
        return new GetEntitiesRequestWrapper<T>(this.getClient(), entityType, this.getServiceRootUri(),
                this.getMetadata(), entitySetHref, entityCast);
    }

    @Override
    public GetEntityRequestWrapper<OEntity> getEntity(ORelatedEntityLink link) {
        ParsedHref parsed = ParsedHref.parse(link.getHref());
        // Starts from the single entity named by the parsed set, cast and key, then navigates
        // along the parsed property. The result of nav is cast back to the raw wrapper type.
        return (GetEntityRequestWrapper) this.getEntity(parsed.entitySetName, parsed.entityCast, parsed.entityKey).nav(parsed.navProperty);
    }

    @Override
    public GetEntityRequestWrapper<OEntity> getEntity(String entitySetName, String entityCast, Object keyValue) {
        return getEntity(entitySetName, entityCast, OEntityKey.create(keyValue));
    }

    @Override
    public GetEntityRequestWrapper<OEntity> getEntity(OEntity entity) {
        // Only the entity's set name and key are used; no type cast is applied.
        return getEntity(entity.getEntitySet().getName(), null, entity.getEntityKey());
    }

    @Override
    public GetEntityRequestWrapper<OEntity> getEntity(String entitySetName, String entityCast, OEntityKey key) {
        return getEntity(OEntity.class, entitySetName, entityCast, key);
    }

    @Override
    public <T> GetEntityRequestWrapper<T> getEntity(Class<T> entityType, String entitySetName, String entityCast, Object keyValue) {
        return getEntity(entityType, entitySetName, entityCast, OEntityKey.create(keyValue));
    }

    @Override
    public <T> GetEntityRequestWrapper<T> getEntity(Class<T> entityType, String entitySetName, String entityCast, OEntityKey key) {
        return new GetEntityRequestWrapper<T>(this.getClient(), entityType, this.getServiceRootUri(),
                this.getMetadata(), entitySetName, entityCast, key);
    }

    @Override
    public OQueryRequest<OEntityId> getLinks(OEntityId sourceEntity, String targetNavProp) {
        // Each link factory wraps a library request and uses a raw cast so it fits the generic
        // return type of the interface.
        return (OQueryRequest) new ConsumerQueryLinksRequest(getClient(), this.getServiceRootUri(), this.getMetadata(),
                sourceEntity, targetNavProp);
    }

    @Override
    public OEntityRequest<Void> createLink(OEntityId sourceEntity, String targetNavProp, OEntityId targetEntity) {
        return (OEntityRequest) new ConsumerCreateLinkRequest(getClient(), this.getServiceRootUri(), this.getMetadata(),
                sourceEntity, targetNavProp, targetEntity);
    }

    @Override
    public OEntityRequest<Void> deleteLink(OEntityId sourceEntity, String targetNavProp, Object... targetKeyValues) {
        // targetKeyValues names the target entity whose link from sourceEntity along targetNavProp
        // is removed.
        return (OEntityRequest) new ConsumerDeleteLinkRequest(getClient(), this.getServiceRootUri(), this.getMetadata(),
                sourceEntity, targetNavProp, targetKeyValues);
    }

    @Override
    public OEntityRequest<Void> updateLink(OEntityId sourceEntity, OEntityId newTargetEntity, String targetNavProp, Object... oldTargetKeyValues) {
        // oldTargetKeyValues picks the existing target to replace, and newTargetEntity is the one
        // that takes its place.
        return (OEntityRequest) new ConsumerUpdateLinkRequest(this.getClient(), this.getServiceRootUri(), this.getMetadata(),
                sourceEntity, newTargetEntity, targetNavProp, oldTargetKeyValues);
    }

    @Override
    public OCreateRequest<OEntity> createEntity(String entitySetName) {
        return new ConsumerCreateEntityRequest(getClient(), getServiceRootUri(), getMetadata(), entitySetName);
    }

    @Override
    public OCreateRequest<OEntity> createEntity(String entitySetName, FeedCustomizationMapping fcMapping) {
        return new ConsumerCreateEntityRequest(getClient(), getServiceRootUri(), getMetadata(), entitySetName, fcMapping);
    }

    @Override
    public CreateEntityRequestWrapper<OEntity> createEntityRequest(String entitySetName) {
        return new CreateEntityRequestWrapper<OEntity>(getClient(), getServiceRootUri(), getMetadata(), entitySetName);
    }

    @Override
    public CreateEntityRequestWrapper<OEntity> createEntityRequest(String entitySetName, FeedCustomizationMapping fcMapping) {
        return new CreateEntityRequestWrapper<OEntity>(getClient(), getServiceRootUri(), getMetadata(), entitySetName, fcMapping);
    }

    @Override
    public OModifyRequest<OEntity> updateEntity(OEntity entity) {
        // The entity itself is the first argument, so its properties go with the request; set
        // name, key and entity tag are read from it.
        return new ConsumerEntityModificationRequest<OEntity>(
                entity,
                this.getClient(),
                this.getServiceRootUri(),
                this.getMetadata(),
                entity.getEntitySet().getName(),
                entity.getEntityKey(),
                entity.getEntityTag());
    }

    @Override
    public OModifyRequest<OEntity> mergeEntity(OEntity entity) {
        // Only the set name, key and tag are taken from the entity; null is passed as the entity
        // object, unlike updateEntity.
        return mergeEntity(entity.getEntitySet().getName(), entity.getEntityKey(), entity.getEntityTag());
    }

    @Override
    public OModifyRequest<OEntity> mergeEntity(String entitySetName, Object keyValue) {
        return mergeEntity(entitySetName, OEntityKey.create(keyValue));
    }

    @Override
    public OModifyRequest<OEntity> mergeEntity(String entitySetName, OEntityKey key) {
        // The cast selects the overload that takes an entity tag; a null tag means none is sent
        // with the request.
        return mergeEntity(entitySetName, key, (String) null);
    }

    @Override
    public OModifyRequest<OEntity> mergeEntity(String entitySetName, OEntityKey key, String entityTag) {
        return new ConsumerEntityModificationRequest<OEntity>(
                null,
                this.getClient(),
                this.getServiceRootUri(),
                this.getMetadata(),
                entitySetName,
                key,
                entityTag);
    }

    @Override
    public OModifyRequest<OEntity> patchEntity(OEntity entity) {

        // The short patchEntity overloads all pass isMergeRequest as false and end in the
        // seven-argument constructor form with a null entity.
        return patchEntity(entity.getEntitySet().getName(), entity.getEntityKey(), entity.getEntityTag(),false);
    }

    @Override
    public OModifyRequest<OEntity> patchEntity(String entitySetName, Object keyValue) {
        return patchEntity(entitySetName, OEntityKey.create(keyValue), false);
    }

    @Override
    public OModifyRequest<OEntity> patchEntity(String entitySetName, OEntityKey key) {
        return patchEntity(entitySetName, key, (String) null, false);
    }

    @Override
    public OModifyRequest<OEntity> patchEntity(String entitySetName, Object keyValue,Boolean isMergeRequest) {
        return patchEntity(entitySetName, OEntityKey.create(keyValue), isMergeRequest);
    }

    @Override
    public OModifyRequest<OEntity> patchEntity(String entitySetName, FeedCustomizationMapping fcMapping, Object keyValue,Boolean isMergeRequest) {
        return patchEntity(entitySetName, fcMapping, OEntityKey.create(keyValue), (String) null, isMergeRequest);
    }

    @Override
    public OModifyRequest<OEntity> patchEntity(String entitySetName, OEntityKey key,Boolean isMergeRequest) {
        return patchEntity(entitySetName, key, (String) null, isMergeRequest);
    }

    @Override
    public OModifyRequest<OEntity> patchEntity(String entitySetName, OEntityKey key, String entityTag,Boolean isMergeRequest) {
        // Casting null to FeedCustomizationMapping selects the constructor overload that takes
        // both the merge flag and a mapping, with no mapping given.
        return new ConsumerEntityModificationRequest<OEntity>(
                null,
                this.getClient(),
                this.getServiceRootUri(),
                this.getMetadata(),
                entitySetName,
                key,
                entityTag,isMergeRequest,(FeedCustomizationMapping) null);
    }

    @Override
    public OModifyRequest<OEntity> patchEntity(String entitySetName, FeedCustomizationMapping fcMapping, OEntityKey key, String entityTag,Boolean isMergeRequest) {
        return new ConsumerEntityModificationRequest<OEntity>(
                null,
                this.getClient(),
                this.getServiceRootUri(),
                this.getMetadata(),
                entitySetName,
                key,
                entityTag,isMergeRequest,fcMapping);
    }

    @Override
    public UpdateEntityRequestWrapper<OEntity> updateEntityRequest(OEntity entity){
        // The entity's tag is kept, but the entity object is not forwarded: the chain ends in a
        // wrapper built with a null entity.
        return updateEntityRequest(entity.getEntitySet().getName(),entity.getEntityKey(),entity.getEntityTag(),Boolean.valueOf(false));
    }

    @Override
    public UpdateEntityRequestWrapper<OEntity> updateEntityRequest(String entitySetName, Object keyValue){
        return updateEntityRequest(entitySetName, OEntityKey.create(keyValue), Boolean.valueOf(false));
    }

    @Override
    public UpdateEntityRequestWrapper<OEntity> updateEntityRequest(String entitySetName, OEntityKey key){
        return updateEntityRequest(entitySetName, key, (String) null, Boolean.valueOf(false));
    }

    @Override
    public UpdateEntityRequestWrapper<OEntity> updateEntityRequest(String entitySetName, Object keyValue,Boolean isMergeRequest){
        return updateEntityRequest(entitySetName, OEntityKey.create(keyValue), isMergeRequest);
    }

    @Override
    public UpdateEntityRequestWrapper<OEntity> updateEntityRequest(String entitySetName, FeedCustomizationMapping fcMapping, Object keyValue,Boolean isMergeRequest){
        return updateEntityRequest(entitySetName, fcMapping, OEntityKey.create(keyValue), (String) null, isMergeRequest);
    }

    @Override
    public UpdateEntityRequestWrapper<OEntity> updateEntityRequest(String entitySetName, FeedCustomizationMapping fcMapping, Object keyValue,Boolean isMergeRequest, OEntity oEntity){
        return updateEntityRequest(entitySetName, fcMapping, OEntityKey.create(keyValue), (String) null, isMergeRequest, oEntity);
    }

    @Override
    public UpdateEntityRequestWrapper<OEntity> updateEntityRequest(String entitySetName, OEntityKey key,Boolean isMergeRequest){
        return updateEntityRequest(entitySetName, key, (String) null, isMergeRequest);
    }

    @Override
    public UpdateEntityRequestWrapper<OEntity> updateEntityRequest(String entitySetName, OEntityKey key, String entityTag,Boolean isMergeRequest){
        // The wrapper receives null as its entity; of all the updateEntityRequest overloads, only
        // the one taking an OEntity parameter passes an entity through.
        return new UpdateEntityRequestWrapper<OEntity>(null, this.getClient(), this.getServiceRootUri(), this.getMetadata(), entitySetName, key, entityTag,isMergeRequest);
    }

    @Override
    public UpdateEntityRequestWrapper<OEntity> updateEntityRequest(String entitySetName, FeedCustomizationMapping fcMapping, OEntityKey key, String entityTag,Boolean isMergeRequest){
        return new UpdateEntityRequestWrapper<OEntity>(null, this.getClient(), this.getServiceRootUri(), this.getMetadata(), entitySetName, key, entityTag,isMergeRequest, fcMapping);
    }

    public UpdateEntityRequestWrapper<OEntity> updateEntityRequest(String entitySetName, FeedCustomizationMapping fcMapping, OEntityKey key, String entityTag,Boolean isMergeRequest, OEntity oEntity){
        // Has no @Override, unlike its siblings; it is the only update factory that gives the
        // wrapper a non-null entity, taken from the caller's oEntity.
        return new UpdateEntityRequestWrapper<OEntity>(oEntity, this.getClient(), this.getServiceRootUri(), this.getMetadata(), entitySetName, key, entityTag,isMergeRequest, fcMapping);
    }

    @Override
    public OEntityDeleteRequest deleteEntity(OEntity entity) {
        // Set name, key and entity tag all come from the entity, so the request carries its tag;
        // the overloads that take a key pass null as the tag.
        return new ConsumerDeleteEntityRequest(this.getClient(), this.getServiceRootUri(),
                this.getMetadata(), entity.getEntitySetName(), entity.getEntityKey(), entity.getEntityTag());
    }

    @Override
    public OEntityDeleteRequest deleteEntity(String entitySetName, Object keyValue) {
        return deleteEntity(entitySetName, OEntityKey.create(keyValue));
    }

    @Override
    public OEntityDeleteRequest deleteEntity(String entitySetName, FeedCustomizationMapping fcMapping, Object keyValue) {
        // The same delete request as the key overloads, with a feed customization mapping added
        // and no entity tag.
        return new ConsumerDeleteEntityRequest(this.getClient(), this.getServiceRootUri(),
                this.getMetadata(), entitySetName, OEntityKey.create(keyValue), (String) null, fcMapping);
    }

    @Override
    public OEntityDeleteRequest deleteEntity(String entitySetName, OEntityKey key) {
        return new ConsumerDeleteEntityRequest(this.getClient(), this.getServiceRootUri(),
                this.getMetadata(), entitySetName, key, (String) null);
    }

    @Override
    public DeleteEntityRequestWrapper deleteEntityRequest(OEntity entity){
        // Mirrors deleteEntity(OEntity) but builds the local wrapper in place of the library
        // request.
        return new DeleteEntityRequestWrapper(this.getClient(), this.getServiceRootUri(),this.getMetadata(), entity.getEntitySetName(), entity.getEntityKey(), entity.getEntityTag());
    }

    @Override
    public DeleteEntityRequestWrapper deleteEntityRequest(String entitySetName, Object keyValue){
        return deleteEntityRequest(entitySetName, OEntityKey.create(keyValue));
    }

    @Override
    public DeleteEntityRequestWrapper deleteEntityRequest(String entitySetName, FeedCustomizationMapping fcMapping, Object keyValue){
        return new DeleteEntityRequestWrapper(this.getClient(), this.getServiceRootUri(), this.getMetadata(), entitySetName, OEntityKey.create(keyValue), (String) null, fcMapping);
    }

    @Override
    public DeleteEntityRequestWrapper deleteEntityRequest(String entitySetName, OEntityKey key){
        return new DeleteEntityRequestWrapper(this.getClient(), this.getServiceRootUri(), this.getMetadata(), entitySetName, key, (String) null);
    }

    @Override
    public OFunctionRequest<OObject> callFunction(String functionName) {
        return new ConsumerFunctionCallRequest(this.getClient(), this.getServiceRootUri(),
                this.getMetadata(), functionName);
    }

    @Override
    public OFunctionRequest<OObject> callFunction(String functionName, String httpMethod) {
        // The two-argument function factories pass httpMethod on; the one-argument forms leave the
        // method to the request class.
        return new ConsumerFunctionCallRequest(this.getClient(), this.getServiceRootUri(),
                this.getMetadata(), functionName, httpMethod);
    }

    @Override
    public ConsumerFunctionStreamCallRequestWrapper<OObject> callStreamFunction(String functionName) {
        return new ConsumerFunctionStreamCallRequestWrapper<>(this.getClient(), this.getServiceRootUri(),
                this.getMetadata(), functionName);
    }

    @Override
    public ConsumerFunctionStreamCallRequestWrapper<OObject> callStreamFunction(String functionName, String httpMethod) {
        return new ConsumerFunctionStreamCallRequestWrapper<>(this.getClient(), this.getServiceRootUri(),
                this.getMetadata(), functionName, httpMethod);
    }

    @Override
    public FunctionRequestWrapper functionRequest(String functionName) {
        return new FunctionRequestWrapper(this.getClient(), this.getServiceRootUri(), this.getMetadata(), functionName);
    }

    @Override
    public FunctionRequestWrapper functionRequest(String functionName, String httpMethod) {
        return new FunctionRequestWrapper(this.getClient(), this.getServiceRootUri(), this.getMetadata(), functionName, httpMethod);
    }

    @Override
    public FunctionStreamRequestWrapper<OObject> functionStreamRequest(String functionName) {
        return new FunctionStreamRequestWrapper<>(this.getClient(), this.getServiceRootUri(), this.getMetadata(), functionName);
    }

    @Override
    public FunctionStreamRequestWrapper<OObject> functionStreamRequest(String functionName, String httpMethod) {
        return new FunctionStreamRequestWrapper<>(this.getClient(), this.getServiceRootUri(), this.getMetadata(), functionName, httpMethod);
    }

    @Override
    public OCountRequest getEntitiesCount(String entitySetName) {
        // Count requests take only the client and root URI, with no metadata; the set name is set
        // on the new request through its fluent setter.
        return new ConsumerCountRequest(this.getClient(), this.getServiceRootUri()).entitySetName(entitySetName);
    }

    @Override
    public GetCountRequestWrapper getCountRequest(String entitySetName){
        return new GetCountRequestWrapper(this.getClient(), this.getServiceRootUri(), entitySetName);
    }

    @Override
    public SaveStreamRequestWrapper<OEntity> saveEntityAsStream(String entitySetName, FeedCustomizationMapping fcMapping, Object keyValue, InputStream stream) {
        // A key is built only when a value is given, so a null keyValue reaches the wrapper as a
        // null key rather than going to OEntityKey.create.
        OEntityKey key = null;
        if(keyValue != null)
            key = OEntityKey.create(keyValue);
        return new SaveStreamRequestWrapper<>(null, getClient(), getServiceRootUri(), getMetadata(), entitySetName, key, stream, fcMapping);
    }

    @Override
    public UpdateStreamRequestWrapper<OEntity> updateStream(String entitySetName, FeedCustomizationMapping fcMapping, Object keyValue, InputStream stream){
        OEntityKey key = null;
        if(keyValue != null)
            key = OEntityKey.create(keyValue);
        // Same null-key rule as saveEntityAsStream; the entity tag is passed as null.
        return new UpdateStreamRequestWrapper<OEntity>(null, getClient(), getServiceRootUri(), getMetadata(), entitySetName, key, stream, (String)null, fcMapping);
    }

    @Override
    public BatchRequest batchRequest(){
        // The only factory that passes odataConfiguration; it takes no metadata.
        return new BatchRequestImpl(getClient(),getServiceRootUri(), odataConfiguration);
    }

    @Override
    public ChangeSetRequest changeSetRequest(){
        // Takes no client, URI or metadata, only a fresh empty change-set wrapper.
        return new ChangeSetRequestImpl(new ChangeSetRequestWrapper());
    }

    @Override
    public GetStreamRequestWrapper<OEntity> getStreamRequest(String entitySetName, Object keyValue) {
        return new GetStreamRequestWrapper<>(getClient(), OEntity.class, getServiceRootUri(), getMetadata(), entitySetName, OEntityKey.create(keyValue));
    }

    @Override
    public GetStreamRequestWrapper<OEntity> getStreamRequest(OEntity entity) {
        // The entity's OEntityKey goes through the Object overload and so is handed to
        // OEntityKey.create as the key value.
        return getStreamRequest(entity.getEntitySet().getName(), entity.getEntityKey());
    }

    /**
     * Splits a relative link href into the parts used to rebuild a query; fields stay public and
     * are set only by parse.
     */
    private static class ParsedHref {

        public String entitySetName;
        public String entityCast;
        public OEntityKey entityKey;
        public String navProperty;

        public static ParsedHref parse(String href) {

            // The href must be relative, with its first '/' after the key parentheses; without a
            // '/' the indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
            int slashIndex = href.indexOf('/');
            String head = href.substring(0,slashIndex);
            // For "Products(5)/Items" the slash is at index 11, so head is "Products(5)" and
            // navProperty is "Items".
            String navProperty = href.substring(slashIndex+1);

            // head must contain '('; for "Products(5)" pIndex is 8, giving set name "Products" and
            // key string "5" (from index 9 up to the last character, which is assumed to be ')').
            int pIndex = head.indexOf('(');
            String entitySetName = head.substring(0,pIndex);
            String keyString = head.substring(pIndex+1,head.length()-1);

            String cast = null;

            // a leading segment containing a dot is a type cast
            slashIndex = navProperty.indexOf('/');
            if (slashIndex != -1) {
                if (navProperty.substring(0,slashIndex).contains(".")) {
                    cast = navProperty.substring(0,slashIndex);
                    navProperty = navProperty.substring(slashIndex + 1);
                }
            }

            ParsedHref rt = new ParsedHref();
            rt.entitySetName = entitySetName;
            rt.entityCast = cast;
            // The key text between the parentheses is parsed by the library, so forms such as "5"
            // or named keys follow its rules.
            rt.entityKey = OEntityKey.parse(keyString);
            rt.navProperty = navProperty;

            return rt;
        }
    }



    /**
     * A single-instance enum holding four independent switches for dumping request and response
     * headers and bodies; each is a plain boolean that starts false.
     */
    public static enum Dump {

        INSTANCE;

        private boolean requestHeaders;
        private boolean requestBody;
        private boolean responseHeaders;
        private boolean responseBody;

        /**
         * Sets all four switches to the same value in one call, for instance all(true) to turn
         * every dump on.
         */
        public void all(boolean dump) {
            this.requestHeaders(dump);
            this.requestBody(dump);
            this.responseHeaders(dump);
            this.responseBody(dump);
        }

        /**
         * Overloads without an argument read a switch; overloads with a boolean argument set it.
         */
        public boolean requestHeaders() {
            return this.requestHeaders;
        }

        public void requestHeaders(boolean dump) {
            this.requestHeaders = dump;
        }

        public boolean requestBody() {
            return this.requestBody;
        }

        public void requestBody(boolean dump) {
            this.requestBody = dump;
        }

        public boolean responseHeaders() {
            return this.responseHeaders;
        }

        public void responseHeaders(boolean dump) {
            this.responseHeaders = dump;
        }

        public boolean responseBody() {
            return this.responseBody;
        }

        public void responseBody(boolean dump) {
            this.responseBody = dump;
        }
    }

}
