// Stand-in for the odata4j fork's org.odata4j.format.xml.EdmxFormatWriter: writes $metadata as an
// OData V3 EDMX document (CSDL 3.0, DataServiceVersion 3.0), including what 0.7.0's writer leaves
// out: enum types, complex base types, Collation and the other property facets, and IsComposable /
// IsBindable / IsSideEffecting of function imports.
package org.odata4j.format.xml;

import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.odata4j.core.NamespacedAnnotation;
import org.odata4j.core.PrefixedNamespace;
import org.odata4j.edm.EdmAnnotationAttribute;
import org.odata4j.edm.EdmAssociation;
import org.odata4j.edm.EdmAssociationEnd;
import org.odata4j.edm.EdmAssociationSet;
import org.odata4j.edm.EdmAssociationSetEnd;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmDocumentation;
import org.odata4j.edm.EdmEntityContainer;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmFunctionParameter;
import org.odata4j.edm.EdmItem;
import org.odata4j.edm.EdmMember;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;

public class EdmxFormatWriter {

  public static final String NS_EDMX = "http://schemas.microsoft.com/ado/2007/06/edmx";
  public static final String NS_METADATA = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
  public static final String NS_EDM_V3 = "http://schemas.microsoft.com/ado/2009/11/edm";

  private final XMLStreamWriter w;
  private final Set<String> declaredPrefixes = new HashSet<String>();
  /**
   * Types already written. The generator hands every loaded type to each schema, so a type is written
   * only in a schema of its own namespace, and there once.
   */
  private final Set<String> writtenTypes = new HashSet<String>();

  private EdmxFormatWriter(XMLStreamWriter w) {
    this.w = w;
  }

  private boolean isOwnFirst(EdmSchema schema, String namespace, String fullName) {
    return schema.getNamespace().equals(namespace) && writtenTypes.add(fullName);
  }

  public static void write(EdmDataServices services, Writer writer) {
    try {
      XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
      new EdmxFormatWriter(w).writeDocument(services);
      w.flush();
    } catch (XMLStreamException e) {
      throw new IllegalStateException("writing $metadata failed", e);
    }
  }

  private void writeDocument(EdmDataServices services) throws XMLStreamException {
    w.writeStartDocument("utf-8", "1.0");
    w.writeStartElement("edmx", "Edmx", NS_EDMX);
    w.writeNamespace("edmx", NS_EDMX);
    w.writeNamespace("m", NS_METADATA);
    declaredPrefixes.add("edmx");
    declaredPrefixes.add("m");
    if (services.getNamespaces() != null) {
      for (PrefixedNamespace ns : services.getNamespaces()) {
        if (ns.getPrefix() != null && declaredPrefixes.add(ns.getPrefix())) {
          w.writeNamespace(ns.getPrefix(), ns.getUri());
        }
      }
    }
    w.writeAttribute("Version", "1.0");
    w.writeStartElement("edmx", "DataServices", NS_EDMX);
    w.writeAttribute("m", NS_METADATA, "DataServiceVersion", "3.0");
    w.writeAttribute("m", NS_METADATA, "MaxDataServiceVersion", "3.0");
    for (EdmSchema schema : services.getSchemas()) {
      writeSchema(schema);
    }
    w.writeEndElement();
    w.writeEndElement();
    w.writeEndDocument();
  }

  private void writeSchema(EdmSchema schema) throws XMLStreamException {
    w.writeStartElement("Schema");
    w.writeDefaultNamespace(NS_EDM_V3);
    w.writeAttribute("Namespace", schema.getNamespace());
    attribute("Alias", schema.getAlias());
    writeAnnotationAttributes(schema);
    writeDocumentation(schema);

    for (EdmEntityType type : schema.getEntityTypes()) {
      if (!isOwnFirst(schema, type.getNamespace(), type.getFullyQualifiedTypeName())) {
        continue;
      }
      w.writeStartElement("EntityType");
      w.writeAttribute("Name", type.getName());
      if (type.isRootType()) {
        attribute("Abstract", type.getIsAbstract());
      } else {
        w.writeAttribute("BaseType", type.getBaseType().getFullyQualifiedTypeName());
        attribute("Abstract", type.getIsAbstract());
      }
      if (Boolean.TRUE.equals(type.getHasStream())) {
        w.writeAttribute("m", NS_METADATA, "HasStream", "true");
      }
      writeAnnotationAttributes(type);
      writeDocumentation(type);
      if (type.isRootType()) {
        w.writeStartElement("Key");
        for (String key : type.getKeys()) {
          w.writeEmptyElement("PropertyRef");
          w.writeAttribute("Name", key);
        }
        w.writeEndElement();
      }
      writeProperties(type.getDeclaredProperties());
      for (EdmNavigationProperty nav : type.getDeclaredNavigationProperties()) {
        w.writeStartElement("NavigationProperty");
        w.writeAttribute("Name", nav.getName());
        w.writeAttribute("Relationship", nav.getRelationship().getFQNamespaceName());
        w.writeAttribute("FromRole", nav.getFromRole().getRole());
        w.writeAttribute("ToRole", nav.getToRole().getRole());
        writeAnnotationAttributes(nav);
        writeDocumentation(nav);
        w.writeEndElement();
      }
      w.writeEndElement();
    }

    for (EdmComplexType type : schema.getComplexTypes()) {
      if (!isOwnFirst(schema, type.getNamespace(), type.getFullyQualifiedTypeName())) {
        continue;
      }
      w.writeStartElement("ComplexType");
      w.writeAttribute("Name", type.getName());
      if (type.getBaseType() != null) {
        w.writeAttribute("BaseType", type.getBaseType().getFullyQualifiedTypeName());
      }
      attribute("Abstract", type.getIsAbstract());
      writeAnnotationAttributes(type);
      writeDocumentation(type);
      writeProperties(type.getBaseType() != null ? type.getDeclaredProperties() : type.getProperties());
      w.writeEndElement();
    }

    if (schema.getEnumTypes() != null) {
      for (EdmEnumType type : schema.getEnumTypes()) {
        if (!isOwnFirst(schema, type.getNamespace(), type.getFullyQualifiedTypeName())) {
          continue;
        }
        w.writeStartElement("EnumType");
        w.writeAttribute("Name", type.getName());
        attribute("UnderlyingType", type.getBaseType());
        attribute("IsFlags", type.getIsFlags());
        writeAnnotationAttributes(type);
        writeDocumentation(type);
        for (EdmMember member : type.getMembers()) {
          w.writeEmptyElement("Member");
          w.writeAttribute("Name", member.getName());
          attribute("Value", member.getValue());
        }
        w.writeEndElement();
      }
    }

    for (EdmAssociation association : schema.getAssociations()) {
      if (!writtenTypes.add("Association " + association.getFQNamespaceName())) {
        continue;
      }
      w.writeStartElement("Association");
      w.writeAttribute("Name", association.getName());
      writeAnnotationAttributes(association);
      writeDocumentation(association);
      writeEnd(association.getEnd1());
      writeEnd(association.getEnd2());
      w.writeEndElement();
    }

    for (EdmEntityContainer container : schema.getEntityContainers()) {
      writeContainer(container);
    }
    w.writeEndElement();
  }

  private void writeEnd(EdmAssociationEnd end) throws XMLStreamException {
    w.writeEmptyElement("End");
    w.writeAttribute("Type", end.getType().getFullyQualifiedTypeName());
    w.writeAttribute("Multiplicity", end.getMultiplicity().getSymbolString());
    w.writeAttribute("Role", end.getRole());
  }

  private void writeContainer(EdmEntityContainer container) throws XMLStreamException {
    w.writeStartElement("EntityContainer");
    w.writeAttribute("Name", container.getName());
    w.writeAttribute("m", NS_METADATA, "IsDefaultEntityContainer", Boolean.toString(container.isDefault()));
    writeAnnotationAttributes(container);
    writeDocumentation(container);
    for (EdmEntitySet set : container.getEntitySets()) {
      w.writeStartElement("EntitySet");
      w.writeAttribute("Name", set.getName());
      w.writeAttribute("EntityType", set.getType().getFullyQualifiedTypeName());
      writeAnnotationAttributes(set);
      writeDocumentation(set);
      w.writeEndElement();
    }
    for (EdmAssociationSet set : container.getAssociationSets()) {
      w.writeStartElement("AssociationSet");
      w.writeAttribute("Name", set.getName());
      w.writeAttribute("Association", set.getAssociation().getFQNamespaceName());
      writeAnnotationAttributes(set);
      writeDocumentation(set);
      writeSetEnd(set.getEnd1());
      writeSetEnd(set.getEnd2());
      w.writeEndElement();
    }
    for (EdmFunctionImport function : container.getFunctionImports()) {
      w.writeStartElement("FunctionImport");
      w.writeAttribute("Name", function.getName());
      if (function.getReturnType() != null) {
        w.writeAttribute("ReturnType", function.getReturnType().getFullyQualifiedTypeName());
      }
      if (function.getEntitySet() != null) {
        w.writeAttribute("EntitySet", function.getEntitySet().getName());
      }
      attribute("IsComposable", function.isComposable());
      attribute("IsBindable", function.isBindable());
      if (function.getHttpMethod() != null) {
        w.writeAttribute("m", NS_METADATA, "HttpMethod", function.getHttpMethod());
      }
      writeAnnotationAttributes(function);
      writeDocumentation(function);
      for (EdmFunctionParameter parameter : function.getParameters()) {
        w.writeStartElement("Parameter");
        w.writeAttribute("Name", parameter.getName());
        w.writeAttribute("Type", parameter.getType().getFullyQualifiedTypeName());
        if (parameter.getMode() != null) {
          w.writeAttribute("Mode", parameter.getMode().toString());
        }
        attribute("Nullable", parameter.isNullable());
        attribute("MaxLength", parameter.getMaxLength());
        attribute("Precision", parameter.getPrecision());
        attribute("Scale", parameter.getScale());
        writeAnnotationAttributes(parameter);
        writeDocumentation(parameter);
        w.writeEndElement();
      }
      w.writeEndElement();
    }
    w.writeEndElement();
  }

  private void writeSetEnd(EdmAssociationSetEnd end) throws XMLStreamException {
    w.writeEmptyElement("End");
    w.writeAttribute("Role", end.getRole().getRole());
    w.writeAttribute("EntitySet", end.getEntitySet().getName());
  }

  private void writeProperties(Iterable<EdmProperty> properties) throws XMLStreamException {
    for (EdmProperty property : properties) {
      w.writeStartElement("Property");
      w.writeAttribute("Name", property.getName());
      w.writeAttribute("Type", property.getType().getFullyQualifiedTypeName());
      w.writeAttribute("Nullable", Boolean.toString(property.isNullable()));
      attribute("DefaultValue", property.getDefaultValue());
      attribute("MaxLength", property.getMaxLength());
      attribute("FixedLength", property.getFixedLength());
      attribute("Precision", property.getPrecision());
      attribute("Scale", property.getScale());
      attribute("Unicode", property.getUnicode());
      attribute("Collation", property.getCollation());
      attribute("ConcurrencyMode", property.getConcurrencyMode());
      if (property.getCollectionKind() != null && property.getCollectionKind() != EdmProperty.CollectionKind.NONE) {
        w.writeAttribute("CollectionKind", property.getCollectionKind().toString());
      }
      if (property.getMimeType() != null) {
        w.writeAttribute("m", NS_METADATA, "MimeType", property.getMimeType());
      }
      if (property.getFcTargetPath() != null) {
        w.writeAttribute("m", NS_METADATA, "FC_TargetPath", property.getFcTargetPath());
      }
      if (property.getFcKeepInContent() != null) {
        w.writeAttribute("m", NS_METADATA, "FC_KeepInContent", property.getFcKeepInContent());
      }
      writeAnnotationAttributes(property);
      writeDocumentation(property);
      w.writeEndElement();
    }
  }

  private void attribute(String name, Object value) throws XMLStreamException {
    if (value != null) {
      w.writeAttribute(name, value.toString());
    }
  }

  /** Attributes of other namespaces (e.g. osa:Deprecated), declaring a prefix the root doesn't. */
  private void writeAnnotationAttributes(EdmItem item) throws XMLStreamException {
    if (item.getAnnotations() == null) {
      return;
    }
    for (NamespacedAnnotation<?> annotation : item.getAnnotations()) {
      if (annotation instanceof EdmAnnotationAttribute && annotation.getNamespace() != null) {
        PrefixedNamespace ns = annotation.getNamespace();
        String prefix = ns.getPrefix() == null ? "a" : ns.getPrefix();
        if (!declaredPrefixes.contains(prefix)) {
          w.writeNamespace(prefix, ns.getUri());
        }
        w.writeAttribute(prefix, ns.getUri(), annotation.getName(),
            annotation.getValue() == null ? "" : annotation.getValue().toString());
      }
    }
  }

  private void writeDocumentation(EdmItem item) throws XMLStreamException {
    EdmDocumentation doc = item.getDocumentation();
    if (doc == null || (doc.getSummary() == null && doc.getLongDescription() == null)) {
      return;
    }
    w.writeStartElement("Documentation");
    if (doc.getSummary() != null) {
      w.writeStartElement("Summary");
      w.writeCharacters(doc.getSummary());
      w.writeEndElement();
    }
    if (doc.getLongDescription() != null) {
      w.writeStartElement("LongDescription");
      w.writeCharacters(doc.getLongDescription());
      w.writeEndElement();
    }
    w.writeEndElement();
  }
}
