/*
 * Wraps an HTTP entity so that its body is gzip compressed only when it is large enough. writeTo
 * compares the content's available byte count with the threshold, and only at or above it routes
 * the write through GZipThresholdOutputStream, which switches its target to a GZIPOutputStream
 * once the threshold is crossed.
 */
package com.calvelio.osa.odata.commons.core.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.cxf.io.AbstractThresholdOutputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.util.Args;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see org.apache.http.client.entity.GzipCompressingEntity
 */
public class GzipCompressingEntityWrapper extends GzipCompressingEntity {

    private static final Logger LOG = LoggerFactory.getLogger(GzipCompressingEntityWrapper.class);

    public final int threshold;

    public GzipCompressingEntityWrapper(final HttpEntity entity, final int threshold) {
        super(entity);
        this.threshold = threshold;
    }

    @Override
    public Header getContentEncoding() {
        // Overrides the superclass so that the entity reports no content encoding.
        return null;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        Args.notNull(outstream, "Output stream");
        GZipThresholdOutputStream output = null;
        final InputStream content = this.wrappedEntity.getContent();
        // available() counts only the bytes readable without blocking; with a threshold of 1024,
        // 500 available bytes leave output null, so the body goes uncompressed straight to
        // outstream.
        final boolean aboveThreshold = content.available() >= threshold;
        // A repeatable entity hands out a fresh stream on each call, so the one opened here is closed.
        if (this.wrappedEntity.isRepeatable()) {
            content.close();
        }
        if (aboveThreshold) {
            output = new GZipThresholdOutputStream(threshold, outstream);
        }
        // The stream that was actually written to is closed in finally, even if writeTo throws.
        try {
            // Postpone the GZIPOutputStream allocation until the threshold is reached
            this.wrappedEntity.writeTo(output != null ? output : outstream);
        } finally {
            (output != null ? output : outstream).close();
        }
    }
    
    /**
     * The superclass decides when the threshold is crossed and calls one of the two hooks below.
     */
    class GZipThresholdOutputStream extends AbstractThresholdOutputStream {
    	public GZipThresholdOutputStream(int threshold, OutputStream orig) {
    		super(threshold);
    		super.wrappedStream = orig;
    	}
    	public void thresholdNotReached() {
            LOG.debug("Message is smaller than compression threshold, not compressing.");
        }
		public void thresholdReached() throws IOException {
            LOG.debug("Compressing message.");
            // From here on, writes pass through the compressor into the original stream.
            GZIPOutputStream zipOutput = new GZIPOutputStream(wrappedStream);
            wrappedStream = zipOutput;

        }
    	
    }

}
