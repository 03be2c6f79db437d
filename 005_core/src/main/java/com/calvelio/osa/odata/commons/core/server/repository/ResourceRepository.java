/*
 * Adds media stream handling to an updatable repository. Streams are saved, read and removed by
 * string id, together with the request's HeadersContext. Saving returns a MediaStreamContext
 * describing the stored stream.
 */
package com.calvelio.osa.odata.commons.core.server.repository;

import com.calvelio.osa.odata.commons.core.MediaStreamContext;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.server.HeadersContext;

import java.io.InputStream;

@SuppressWarnings("squid:S1452")
public interface ResourceRepository<T, K> extends UpdatableRepository<T, K> {

    /**
     * @deprecated Use {@link #saveStream(String, InputStream, HeadersContext)} instead.
     */
    @Deprecated
    void saveStream(T t, InputStream stream);

    MediaStreamContext saveStream(String id, InputStream stream, HeadersContext headers);

    MediaStreamWrapper getStream(String id, HeadersContext headers);

    void removeStream(String id, HeadersContext headers);

}
