// Stand-in for the odata4j fork's org.odata4j.format.Settings: 0.7.0's parser settings plus the
// constructors without a feed customization mapping.
package org.odata4j.format;

import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmType;
import org.odata4j.internal.FeedCustomizationMapping;

public class Settings {

  public final ODataVersion version;
  public final EdmDataServices metadata;
  public final String entitySetName;
  public final OEntityKey entityKey;
  public final FeedCustomizationMapping fcMapping;
  public final boolean isResponse;
  public final EdmType parseType;

  public Settings(ODataVersion version, EdmDataServices metadata, String entitySetName, OEntityKey entityKey) {
    this(version, metadata, entitySetName, entityKey, null, true, null);
  }

  public Settings(ODataVersion version, EdmDataServices metadata, String entitySetName, OEntityKey entityKey,
      boolean isResponse) {
    this(version, metadata, entitySetName, entityKey, null, isResponse, null);
  }

  /** parseType: the type of a function result or complex payload to read. */
  public Settings(ODataVersion version, EdmDataServices metadata, String entitySetName, OEntityKey entityKey,
      boolean isResponse, EdmType parseType) {
    this(version, metadata, entitySetName, entityKey, null, isResponse, parseType);
  }

  public Settings(ODataVersion version, EdmDataServices metadata, String entitySetName, OEntityKey entityKey,
      FeedCustomizationMapping fcMapping) {
    this(version, metadata, entitySetName, entityKey, fcMapping, true, null);
  }

  public Settings(ODataVersion version, EdmDataServices metadata, String entitySetName, OEntityKey entityKey,
      FeedCustomizationMapping fcMapping, boolean isResponse) {
    this(version, metadata, entitySetName, entityKey, fcMapping, isResponse, null);
  }

  public Settings(ODataVersion version, EdmDataServices metadata, String entitySetName, OEntityKey entityKey,
      FeedCustomizationMapping fcMapping, boolean isResponse, EdmType parseType) {
    this.version = version;
    this.metadata = metadata;
    this.entitySetName = entitySetName;
    this.entityKey = entityKey;
    this.fcMapping = fcMapping;
    this.isResponse = isResponse;
    this.parseType = parseType;
  }
}
