package com.calvelio.osa.odata.commons.core.server;

/**
 * Navigates to get a navigable property. This node is similar to a chain, except that 'this' node instead of 'next'
 * node. The last node in the chain of arguments to get a navigable property has the <code>child</code> member null.
 */
public interface NavigationNode {
    public NavigationNode getChild();
    /**
     * Name of the property reached at this step of the chain.
     */
    public String getName();
    public String getKey();
    public String getCast();
}
