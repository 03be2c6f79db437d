/*
 * Contract for nodes that hand themselves to an ExpandNodeVisitor through a single accept call.
 */
package com.calvelio.osa.odata.commons.core.expression;

import com.calvelio.osa.odata.commons.core.client.ExpandNodeVisitor;

public interface Visitable {

  void accept(ExpandNodeVisitor visitor);
}
