/*
 * Callback contract for walking an expand node tree; ExpandNodeImpl.accept calls the index and
 * length form once per node.
 */
package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.server.ExpandNode;

import java.lang.reflect.Type;

public interface ExpandNodeVisitor {

    ExpandNodeVisitor visitNode(ExpandNode expandNode);

    void visit(ExpandNode expandNode, String name, Type entityDataModelType);

    void visit(ExpandNode node, Integer index, Integer length);

}
