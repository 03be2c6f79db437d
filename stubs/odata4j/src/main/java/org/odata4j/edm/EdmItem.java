// Stand-in for the odata4j fork's org.odata4j.edm.EdmItem: 0.7.0's base of the EDM items
// (documentation, annotations, copying builders) whose builders also take annotation elements
// (e.g. <osa:Deprecated>), kept with the other annotations; the EDMX writer writes each
// EdmAnnotationElement as an element.
package org.odata4j.edm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.odata4j.core.ImmutableList;
import org.odata4j.core.NamespacedAnnotation;

public class EdmItem {

  private final EdmDocumentation documentation;
  private final ImmutableList<? extends NamespacedAnnotation<?>> annotations;

  protected EdmItem(EdmDocumentation documentation, ImmutableList<EdmAnnotation<?>> annotations) {
    this.documentation = documentation;
    this.annotations = annotations;
  }

  public EdmDocumentation getDocumentation() {
    return documentation;
  }

  public Iterable<? extends NamespacedAnnotation<?>> getAnnotations() {
    return annotations;
  }

  public NamespacedAnnotation<?> findAnnotation(String namespaceUri, String localName) {
    if (annotations != null) {
      for (NamespacedAnnotation<?> annotation : annotations) {
        if (annotation.getNamespace().getUri().equals(namespaceUri) && annotation.getName().equals(localName)) {
          return annotation;
        }
      }
    }
    return null;
  }

  /** While copying a model: one new builder per item, shared by all references to the item. */
  static class BuilderContext {

    private final Map<Object, Builder<?, ?>> newBuilders = new HashMap<Object, Builder<?, ?>>();
    private final EdmDataServices.Builder dataServices;

    public BuilderContext(EdmDataServices.Builder dataServices) {
      this.dataServices = dataServices;
    }

    public EdmDataServices.Builder getDataServices() {
      return dataServices;
    }

    @SuppressWarnings("unchecked")
    public <T, TBuilder> TBuilder newBuilder(T item, Builder<T, TBuilder> builder) {
      if (!newBuilders.containsKey(item)) {
        newBuilders.put(item, (Builder<?, ?>) builder.newBuilder(item, this));
      }
      return (TBuilder) newBuilders.get(item);
    }

    public <T, TBuilder extends Builder<?, ?>> void register(T item, TBuilder builder) {
      newBuilders.put(item, builder);
    }
  }

  public abstract static class Builder<T, TBuilder> {

    private EdmDocumentation documentation;
    private List<EdmAnnotation<?>> annotations;

    abstract TBuilder newBuilder(T item, BuilderContext context);

    public EdmDocumentation getDocumentation() {
      return documentation;
    }

    public List<EdmAnnotation<?>> getAnnotations() {
      return annotations;
    }

    @SuppressWarnings("unchecked")
    public TBuilder setDocumentation(EdmDocumentation documentation) {
      this.documentation = documentation;
      return (TBuilder) this;
    }

    @SuppressWarnings("unchecked")
    public TBuilder setAnnotations(List<EdmAnnotation<?>> annotations) {
      this.annotations = annotations;
      return (TBuilder) this;
    }

    /** Adds annotation elements (null adds none) to the annotations. */
    @SuppressWarnings("unchecked")
    public TBuilder setAnnotationElements(List<EdmAnnotation<?>> annotationElements) {
      if (annotationElements != null) {
        List<EdmAnnotation<?>> all = annotations == null ? new ArrayList<EdmAnnotation<?>>() : new ArrayList<EdmAnnotation<?>>(annotations);
        all.addAll(annotationElements);
        this.annotations = all;
      }
      return (TBuilder) this;
    }
  }
}
