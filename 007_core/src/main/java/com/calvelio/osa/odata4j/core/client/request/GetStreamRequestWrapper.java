/*
 * Specializes the single-entity request for stream content. It passes a null entity cast to the
 * parent, sends no request from execute, and turns a batch part's string payload into a UTF-8 byte
 * stream instead of parsing it as an entity.
 */
package com.calvelio.osa.odata4j.core.client.request;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.odata4j.consumer.ODataClient;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.FormatType;
import org.odata4j.internal.EntitySegment;

public class GetStreamRequestWrapper<T> extends GetEntityRequestWrapper<T> {
  
  private final List<EntitySegment> segments = new ArrayList<EntitySegment>();


  public GetStreamRequestWrapper(ODataClient client, Class<T> entityType, final String serviceRootUri,
      EdmDataServices metadata, String entitySetName, final OEntityKey key) {
    super(client, entityType, serviceRootUri, metadata, entitySetName, null, key);
    this.segments.add(new EntitySegment(entitySetName, key));
  }
  
  @Override
  public T execute() throws ODataProducerException {
    // Returns null on every call, and no request is sent.
    return null;
  }
  
  @Override
  public InputStream getResult(ODataVersion version, Object payload, FormatType formatType) {
    // The payload must be a String, otherwise a ClassCastException is thrown; "ab" becomes a
    // two-byte stream, while "é" also becomes two bytes in UTF-8.
    InputStream stream = new ByteArrayInputStream(((String) payload).getBytes(StandardCharsets.UTF_8));
    return stream;
  }
}
