// Stand-in for the odata4j fork's stream response: a function result that is a media stream
// (function import called with $value), written as the raw body.
package org.odata4j.producer;

import java.io.InputStream;

public interface StreamResponse extends BaseResponse {

  InputStream getStream();

  String getMediaType();

  String getEntityTag();
}
