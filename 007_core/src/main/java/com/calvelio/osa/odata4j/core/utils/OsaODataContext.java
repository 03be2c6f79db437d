package com.calvelio.osa.odata4j.core.utils;

import org.odata4j.producer.ODataContext;

/**
 * OSA version of ODataContext
 *
 */
public interface OsaODataContext extends ODataContext {
}
