// Stand-in for the odata4j fork's org.odata4j.producer.OMediaLinkExtension: media resources with the
// request context first. 0.7.0's context-less members (called by 0.7.0's resources) stay, handing
// on with a null context.
package org.odata4j.producer;

import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OExtension;
import org.odata4j.edm.EdmEntitySet;

public interface OMediaLinkExtension extends OExtension<ODataProducer> {

  InputStream getInputStreamForMediaLinkEntry(ODataContext odataContext, OEntity mle, String etag, EntityQueryInfo query);

  OutputStream getOutputStreamForMediaLinkEntryCreate(ODataContext odataContext, OEntity mle, String etag, QueryInfo query);

  OutputStream getOutputStreamForMediaLinkEntryUpdate(ODataContext odataContext, OEntity mle, String etag, QueryInfo query);

  void deleteStream(ODataContext odataContext, OEntity mle, QueryInfo query);

  String getMediaLinkContentType(ODataContext odataContext, OEntity mle);

  String getMediaLinkEntityTag(ODataContext odataContext, OEntity mle);

  String getMediaLinkContentDisposition(ODataContext odataContext, OEntity mle);

  /** batchResourceHeaders: the headers of the batch part, null outside a batch. */
  OEntity createMediaLinkEntry(ODataContext odataContext, EdmEntitySet entitySet, HttpHeaders httpHeaders,
      MultivaluedMap<String, String> batchResourceHeaders);

  OEntity getMediaLinkEntryForUpdateOrDelete(ODataContext odataContext, EdmEntitySet entitySet, OEntityKey key, HttpHeaders httpHeaders);

  OEntity updateMediaLinkEntry(ODataContext odataContext, OEntity mle, OutputStream outStream);

  OEntity updateMediaLinkEntry(ODataContext odataContext, OEntity mle, InputStream inputStream);

  default InputStream getInputStreamForMediaLinkEntry(OEntity mle, String etag, EntityQueryInfo query) {
    return getInputStreamForMediaLinkEntry(null, mle, etag, query);
  }

  default OutputStream getOutputStreamForMediaLinkEntryCreate(OEntity mle, String etag, QueryInfo query) {
    return getOutputStreamForMediaLinkEntryCreate(null, mle, etag, query);
  }

  default OutputStream getOutputStreamForMediaLinkEntryUpdate(OEntity mle, String etag, QueryInfo query) {
    return getOutputStreamForMediaLinkEntryUpdate(null, mle, etag, query);
  }

  default void deleteStream(OEntity mle, QueryInfo query) {
    deleteStream(null, mle, query);
  }

  default String getMediaLinkContentType(OEntity mle) {
    return getMediaLinkContentType(null, mle);
  }

  default String getMediaLinkContentDisposition(OEntity mle) {
    return getMediaLinkContentDisposition(null, mle);
  }

  default OEntity createMediaLinkEntry(EdmEntitySet entitySet, HttpHeaders httpHeaders) {
    return createMediaLinkEntry(null, entitySet, httpHeaders, null);
  }

  default OEntity getMediaLinkEntryForUpdateOrDelete(EdmEntitySet entitySet, OEntityKey key, HttpHeaders httpHeaders) {
    return getMediaLinkEntryForUpdateOrDelete(null, entitySet, key, httpHeaders);
  }

  default OEntity updateMediaLinkEntry(OEntity mle, OutputStream outStream) {
    return updateMediaLinkEntry(null, mle, outStream);
  }
}
