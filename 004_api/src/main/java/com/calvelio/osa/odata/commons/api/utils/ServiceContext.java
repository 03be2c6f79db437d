package com.calvelio.osa.odata.commons.api.utils;

/**
 * The service context.
 *
 */
public class ServiceContext extends Context {
}
