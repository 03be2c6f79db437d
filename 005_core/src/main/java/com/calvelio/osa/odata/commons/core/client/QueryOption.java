/*
 * Names the nested query options; toString gives the lower-case name written after "$", such as
 * top.
 */
package com.calvelio.osa.odata.commons.core.client;

public enum QueryOption {
    ID(), COUNT(), EXPAND(), LEVELS(), FORMAT(), SELECT(), ORDERBY(), TOP(), SKIP(), SKIPTOKEN(), FILTER(), SEARCH();

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
