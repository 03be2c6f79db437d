package com.calvelio.osa.odata4j.core.config;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.config.ODataConfiguration;
import com.calvelio.osa.odata4j.core.utils.ODataConverter;

/**
 * <p>OData4jConfiguration interface.</p>
 */
public interface OData4jConfiguration extends ODataConfiguration {


    /**
     * <p>getEdmGenerator.</p>
     *
     * @return a {@link com.calvelio.osa.odata4j.core.config.OSAEdmGenerator} object.
     */
    OSAEdmGenerator getEdmGenerator();



    /**
     * <p>getOdataConverter.</p>
     *
     * @return a {@link com.calvelio.osa.odata4j.core.utils.ODataConverter} object.
     */
    ODataConverter<ODataType> getOdataConverter();

}
