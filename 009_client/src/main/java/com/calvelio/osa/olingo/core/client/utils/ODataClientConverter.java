package com.calvelio.osa.olingo.core.client.utils;

import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.client.EntityContainer;
import com.calvelio.osa.olingo.core.utils.ODataConverter;

import java.net.URI;
import java.util.List;

import org.apache.olingo.client.api.domain.ClientDeletedEntity;
import org.apache.olingo.client.api.domain.ClientDeltaLink;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.edm.EdmStructuredType;

/**
 * Declares the client-side conversions on top of ODataConverter. It reads ClientEntity objects,
 * deleted entities and delta links into ODataType beans, and it writes beans or EntityContainer
 * contents back into ClientEntity objects, using edit and feed URIs and an option to use links.
 */
public interface ODataClientConverter extends ODataConverter {

    <T extends ODataType> T fromOClientEntity(ClientEntity clientEntity, String serviceUrl, ODataFormat oDataFormat);

    <T extends ODataType> T fromODeletedEntity(ClientDeletedEntity deletedEntity);

    <T extends ODataType> T fromODeltaLink(ClientDeltaLink deltaLink, boolean isFull);

    <T extends ODataType> T fromOClientEntity(ClientEntity clientEntity, String serviceUrl, List<String> expands, ODataFormat oDataFormat);

    /**
     * ClientEdmxUtil.convertOperationSimpleValue calls this only for enum values, passing the type
     * name unchanged, with any "Edm." prefix still on it.
     */
    Object fromOClientProperty(ClientValue clientValue, String typeName);

    <T extends ODataType> ClientEntity toOClientEntity(T entityBean, URI editLink, URI feedUrl, boolean useLinks);

    /**
     * Same output as the bean overload, but it builds the entity from an EntityContainer instead
     * of a typed bean.
     */
    ClientEntity toOClientEntity(EntityContainer ec, URI editLink, URI feedUrl, boolean useLinks);

    /**
     * Returns nothing, so its result has to appear in the objects it is given, such as the
     * clientEntity passed in.
     */
    void fillClientEntityProperties(Object bean, EdmStructuredType type, ClientEntity clientEntity, URI editLink, URI feedUrl, boolean useLinks);

    <T extends ODataType> void copyNavAttributes(T odataObject);
}
