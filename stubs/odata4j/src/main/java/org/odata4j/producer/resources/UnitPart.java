// Stand-in for the odata4j fork's org.odata4j.producer.resources.UnitPart: one part of a multipart
// $batch body, either a single operation (its raw content) or a change set (its nested parts).
package org.odata4j.producer.resources;

import java.util.List;

public class UnitPart {

  private final boolean changeSet;
  private final String content;
  private List<UnitPart> parts;

  public UnitPart(boolean changeSet, String content) {
    this.changeSet = changeSet;
    this.content = content;
  }

  public boolean isChangeSet() {
    return changeSet;
  }

  public String getContent() {
    return content;
  }

  public List<UnitPart> getParts() {
    return parts;
  }

  public void setParts(List<UnitPart> parts) {
    this.parts = parts;
  }
}
