/*
 * Collects request header values through setters that each return this, so calls can be chained.
 * If-Match and If-None-Match values are split into sets of entity tags. Content type, accept and
 * content length are stored as given.
 */
package com.calvelio.osa.odata.commons.core.server;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP Headers Context Object
 */
public class HeadersContext {

    /**
     * Starts empty and is only added to, so a second setIfMatch call merges its tags with the
     * earlier ones.
     */
    private Set<String> ifMatch = new HashSet<>();

    private Set<String> ifNoneMatch = new HashSet<>();

    private String contentType;

    private String accept;

    private Long contentLength;

    public HeadersContext setIfMatch(String ifMatchHeader) {
        parseMatchHeader(ifMatchHeader, ifMatch);
        return this;
    }

    public HeadersContext setIfNoneMatch(String ifNoneMatchHeader) {
        parseMatchHeader(ifNoneMatchHeader, ifNoneMatch);
        return this;
    }

    public HeadersContext setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public HeadersContext setAccept(String accept) {
        this.accept = accept;
        return this;
    }

    public HeadersContext setContentLength(Long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    private void parseMatchHeader(String matchHeader, Set<String> matchSet) {
        // A null, empty or whitespace-only header leaves the set unchanged.
        if (StringUtils.isBlank(matchHeader)) {
            return;
        }
        // Splits on commas together with any spaces or tabs around them, so "\"a\" , \"b\"" gives
        // "\"a\"" and "\"b\"". Whitespace at the very start or end of the header stays on the
        // first or last tag.
        String[] tags = matchHeader.split("\\p{Blank}*,\\p{Blank}*");
        for (String tag : tags) {
            matchSet.add(tag);
        }
    }

    public Set<String> getIfMatch() {
        return ifMatch;
    }

    public Set<String> getIfNoneMatch() {
        return ifNoneMatch;
    }

    public String getContentType() {
        return contentType;
    }

    public String getAccept() {
        return accept;
    }

    public Long getContentLength() {
        return contentLength;
    }
}
