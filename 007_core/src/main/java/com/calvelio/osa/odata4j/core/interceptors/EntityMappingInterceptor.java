/*
 * Rewrites an incoming OData request path whose first segment names an entity set absent from the
 * metadata but derived from an entity type, so it targets a set that exists plus a type-cast
 * segment. The constructor precomputes four lookups from the EDM metadata, keyed by plural type
 * name. handleMessage applies them to the CXF message's request URI, and remapURI does the same
 * for a URI passed in. Both share entitySetEndIndex, remap and buildRemappedURI, and both do
 * nothing unless the remapping property is enabled.
 */
package com.calvelio.osa.odata4j.core.interceptors;

import com.calvelio.osa.commons.utils.Plurals;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.cxf.interceptor.AbstractOutDatabindingInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmStructuralType;
import org.odata4j.internal.InternalUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites requests for an entity set that the metadata lacks but whose entity type exists. Such a
 * request is sent to the root type's set with a type cast, e.g. SpecificTPs('1') becomes
 * TPs/com.calvelio.hr.SpecificTP('1').
 */
public class EntityMappingInterceptor extends AbstractOutDatabindingInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityMappingInterceptor.class);

    private final Set<String> existingEntitySets; // e.g. Roles
    private final Map<String, String> allEntitySets; // e.g. SpecificTPs -> com.calvelio.hr.SpecificTP
    private final Set<String> missingEntitySets; // e.g. SpecificTPs
    private final Map<String,String> entitySetRoots; // e.g. SpecificTPs -> TPs

    private final boolean enabled;

    /**
     * <p>Constructor for EntityMappingInterceptor.</p>
     *
     * @param configuration a {@link OData4jConfiguration} object.
     */
    public EntityMappingInterceptor(OData4jConfiguration configuration) {
        // The RECEIVE phase puts the rewrite early in the inbound chain, before later interceptors
        // read REQUEST_URI.
        super(Phase.RECEIVE);
        // Boolean.valueOf is true only for the text "true" in any case; a missing property gives
        // false, so remapping is off by default.
        enabled = Boolean.valueOf(configuration.getDomainConfiguration().getConfigurationProperty("odata.entity.remapping.enable"));
        LOGGER.debug("Remapping enabled: {}", enabled);
        Spliterator<EdmEntitySet> edmEntitySetSpliterator = configuration.getEdmGenerator().getMetadata().getEntitySets().spliterator();
        existingEntitySets = StreamSupport.stream(edmEntitySetSpliterator, false)
                .map(e -> e.getName())
                .collect(Collectors.toSet());
        LOGGER.debug("Existing entity sets: {}", existingEntitySets);


        // Keyed by the plural of each type's simple name; Collectors.toMap throws
        // IllegalStateException if two types pluralise to the same key, so construction fails
        // then.
        allEntitySets = StreamSupport.stream(configuration.getEdmGenerator().getMetadata().getEntityTypes().spliterator(), false)
                .collect(Collectors.toMap(s -> Plurals.INSTANCE.toPlural(s.getName()), EdmEntityType::getFullyQualifiedTypeName));
        LOGGER.debug("All entity sets: {}", allEntitySets);

        // Plural type names with no entity set of that exact name; only these are ever rewritten.
        missingEntitySets = allEntitySets.keySet().stream().filter(s -> !existingEntitySets.contains(s)).collect(Collectors.toSet());
        LOGGER.debug("Missing entity sets: {}", missingEntitySets);

        // Uses the same keys as allEntitySets, so every missing set also has a root entry.
        entitySetRoots = StreamSupport.stream(configuration.getEdmGenerator().getMetadata().getEntityTypes().spliterator(), false)
                .collect(Collectors.toMap(e -> Plurals.INSTANCE.toPlural(e.getName()), e -> Plurals.INSTANCE.toPlural(rootEntityType(e).getName())));
        LOGGER.debug("entitySetRoots: {}", entitySetRoots);
    }

    /**
     * Follows getBaseType until a type reports itself as root; a root type maps to itself.
     */
    private EdmStructuralType rootEntityType(EdmStructuralType ent) {
        if(ent.isRootType()) {
            return ent;
        } else {
            return rootEntityType(ent.getBaseType());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleMessage(org.apache.cxf.message.Message message) throws Fault {
        if (!enabled) {
            return;
        }
        URI requestUri = URI.create(message.get(Message.REQUEST_URI).toString()); // e.g. http://localhost/odata/SpecificTPs('10000000-0000-0000-0000-000000000000')/org.odata4j.test.unit.backend.ods.Position
        URI basePath = URI.create(message.get(Message.BASE_PATH).toString()); // e.g. http://localhost/odata/
        String resourcePath = basePath.relativize(requestUri).getRawPath(); // e.g. SpecificTPs('10000000-0000-0000-0000-000000000000')/org.odata4j.test.unit.backend.ods.Position
        LOGGER.debug("requestUri: {}", requestUri);
        // An empty path (the service root) or a $-prefixed one such as $metadata or $batch has no
        // entity set to rewrite.
        if (resourcePath.length() == 0 || resourcePath.startsWith("$")) {
            LOGGER.debug("no-op");
            return;
        }
        int entitySetCandidateIndex = entitySetEndIndex(resourcePath);
        String entitySetCandidate = resourcePath.substring(0, entitySetCandidateIndex); // e.g. SpecificTPs
        String newEntitySet = remap(entitySetCandidate); // e.g. TPs/com.calvelio.hr.SpecificTP
        // remap returns its input unchanged when no rewrite applies, so this comparison decides
        // whether the URI is replaced.
        if(!entitySetCandidate.equals(newEntitySet)) {
            message.put(Message.REQUEST_URI, buildRemappedURI(requestUri, basePath, newEntitySet, resourcePath.substring(entitySetCandidateIndex)));
        }
    }

    /**
     * Remap entity set name requestUri. <br/>
     * Performs the same remapping as {@link EntityMappingInterceptor#handleMessage(org.apache.cxf.message.Message)}
     * for a URI given directly.
     */
    public URI remapURI(URI requestUri, URI basePath) throws Fault {
        if (!enabled) {
            return requestUri;
        }
        LOGGER.debug("Remapping requestUri: {}; basePath: {}", requestUri, basePath);

        URI resultUri =  requestUri;
        // Both sides pass through the same handleDefaultPort call so the base prefix can be
        // matched as text; the trailing slash keeps the remaining path from starting with a slash.
        String baseUrl  = InternalUtil.handleDefaultPort(basePath.toString() );
        if(!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        String fullResourceUrl = InternalUtil.handleDefaultPort(requestUri.toString());
        String resourcePath = fullResourceUrl.replace(baseUrl, "").split("\\?", 2)[0];
        LOGGER.debug("Remapping resourcePath: {}", resourcePath);
        int entitySetCandidateIndex = entitySetEndIndex(resourcePath);
        String entitySetCandidate = resourcePath.substring(0, entitySetCandidateIndex); // e.g. SpecificTPs
        String newEntitySet = remap(entitySetCandidate); // e.g. TPs/com.calvelio.hr.SpecificTP
        if(!entitySetCandidate.equals(newEntitySet)) {
            resultUri = URI.create(buildRemappedURI(requestUri, basePath, newEntitySet, resourcePath.substring(entitySetCandidateIndex)));
        }

        return resultUri;
    }

    private String buildRemappedURI(URI requestUri, URI basePath, String newEntitySet, String derivedEntitySet) {
        StringBuilder newUri = new StringBuilder();
        newUri.append(basePath).append("/").append(newEntitySet).append(derivedEntitySet);
        // Only a non-empty raw query is carried over, still encoded as received.
        if(requestUri.getRawQuery() != null && requestUri.getRawQuery().length() > 0) {
            newUri.append("?").append(requestUri.getRawQuery());
        }
        LOGGER.debug("Remapped: {}", newUri);
        return newUri.toString();
    }

    private Optional<String> findRootEntitySet(String entitySet) {
        String root = entitySetRoots.get(entitySet);
        // An empty result means the root type's plural is not an exposed set.
        if(existingEntitySets.contains(root)) {
            return Optional.of(root);
        }
        return Optional.empty();
    }

    private String remap(String entitySet) {
        LOGGER.debug("Remapping entitySet: {}", entitySet);
        // Existing set names, unknown names and any other segments come back unchanged.
        if (!missingEntitySets.contains(entitySet)) {
            return entitySet;
        }
        // When the root set is not exposed, the original name is kept and only the cast is added,
        // e.g. SpecificTPs/com.calvelio.hr.SpecificTP.
        String newEs = findRootEntitySet(entitySet).orElse(entitySet);
        // Never null here, because every name in missingEntitySets is a key of allEntitySets.
        String cast = allEntitySets.get(entitySet);
        return newEs + "/" + cast;
    }

    private int entitySetEndIndex(String path) {
        // An index of 0 counts as absent just like -1, so both fall back to the path length.
        int slash = path.indexOf('/') > 0 ? path.indexOf('/') : path.length();
        int paren = path.indexOf('(') > 0 ? path.indexOf('(') : path.length();
        // E.g. SpecificTPs('1')/Nav has '(' at 11 and '/' at 16, giving 11 and the name
        // SpecificTPs.
        return Integer.min(slash, paren);
    }
}
