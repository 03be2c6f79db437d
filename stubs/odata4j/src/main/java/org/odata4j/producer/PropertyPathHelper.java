// Stand-in for the odata4j fork's org.odata4j.producer.PropertyPathHelper: tracks, while a producer
// walks an entity graph, which properties $select keeps and which navigation properties $expand
// inlines, relative to the navigation path walked so far. The fork adds the service base URI (for
// the links of non-expanded navigation properties) and the page sizes of expanded collections.
package org.odata4j.producer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.odata4j.expression.EntitySimpleProperty;
import org.odata4j.expression.ExpressionParser;

public class PropertyPathHelper {

  public static final String OptionExpandR = "expandR";
  public static final String OptionSelectR = "selectR";

  private final List<String[]> selectPaths = new ArrayList<String[]>();
  private final List<String[]> expandPaths = new ArrayList<String[]>();
  private final List<String> currentPath = new ArrayList<String>();
  private String baseUri;
  private Integer maxResults;
  private Map<String, Integer> pageSizes = Collections.emptyMap();

  public PropertyPathHelper() {
  }

  public PropertyPathHelper(QueryInfo queryInfo) {
    this(queryInfo == null ? null : queryInfo.select, queryInfo == null ? null : queryInfo.expand);
  }

  public PropertyPathHelper(QueryInfo queryInfo, String baseUri) {
    this(queryInfo);
    this.baseUri = baseUri;
  }

  /**
   * @param maxResults the page size of expanded collections whose entity set has no own entry
   * @param pageSizes page size by entity set name
   */
  public PropertyPathHelper(QueryInfo queryInfo, String baseUri, Integer maxResults, Map<String, Integer> pageSizes) {
    this(queryInfo, baseUri);
    this.maxResults = maxResults;
    this.pageSizes = pageSizes == null ? Collections.<String, Integer>emptyMap() : pageSizes;
  }

  public PropertyPathHelper(String select, String expand) {
    this(parse(select), parse(expand));
  }

  /** The recursive options (selectR, expandR) are read as plain ones. */
  public PropertyPathHelper(String select, String expand, String selectR, String expandR) {
    this(select, expand);
    addPaths(selectPaths, parse(selectR));
    addPaths(expandPaths, parse(expandR));
  }

  public PropertyPathHelper(List<EntitySimpleProperty> select, List<EntitySimpleProperty> expand) {
    addPaths(selectPaths, select);
    addPaths(expandPaths, expand);
  }

  public PropertyPathHelper(List<EntitySimpleProperty> select, List<EntitySimpleProperty> expand, String selectR, String expandR) {
    this(select, expand);
    addPaths(selectPaths, parse(selectR));
    addPaths(expandPaths, parse(expandR));
  }

  private static List<EntitySimpleProperty> parse(String option) {
    return option == null || option.trim().isEmpty() ? null : ExpressionParser.parseExpand(option);
  }

  private static void addPaths(List<String[]> paths, List<EntitySimpleProperty> properties) {
    if (properties != null) {
      for (EntitySimpleProperty property : properties) {
        paths.add(property.getPropertyName().split("/"));
      }
    }
  }

  /** Whether paths starts with the current path followed by name ("*" matching any name). */
  private boolean matches(String[] path, String name, boolean wildcard) {
    int depth = currentPath.size();
    if (path.length <= depth) {
      return false;
    }
    for (int i = 0; i < depth; i++) {
      if (!path[i].equals(currentPath.get(i))) {
        return false;
      }
    }
    return path[depth].equals(name) || (wildcard && path[depth].equals("*"));
  }

  /**
   * Whether $select keeps the property at the current path: without $select everything is kept; a
   * selected navigation property keeps all of its own properties.
   */
  public boolean isSelected(String propName) {
    if (selectPaths.isEmpty()) {
      return true;
    }
    int depth = currentPath.size();
    for (String[] path : selectPaths) {
      if (matches(path, propName, true)) {
        return true;
      }
      // the current path itself is selected as a whole
      if (depth > 0 && path.length == depth && matches(path, currentPath.get(depth - 1), false, depth - 1)) {
        return true;
      }
    }
    return false;
  }

  private boolean matches(String[] path, String name, boolean wildcard, int depth) {
    for (int i = 0; i < depth; i++) {
      if (!path[i].equals(currentPath.get(i))) {
        return false;
      }
    }
    return path[depth].equals(name) || (wildcard && path[depth].equals("*"));
  }

  /** Whether $expand inlines the navigation property at the current path. */
  public boolean isExpanded(String navPropName) {
    for (String[] path : expandPaths) {
      if (matches(path, navPropName, false)) {
        return true;
      }
    }
    return false;
  }

  /** The fork's name of {@link #isExpanded(String)}. */
  public boolean hasExpandedProperty(String navPropName) {
    return isExpanded(navPropName);
  }

  /** Steps into an (expanded) navigation property. */
  public void navigate(String propName) {
    currentPath.add(propName);
  }

  /** Steps back out of the last navigation property. */
  public void popPath() {
    if (!currentPath.isEmpty()) {
      currentPath.remove(currentPath.size() - 1);
    }
  }

  public int getCurrentDepth() {
    return currentPath.size();
  }

  public String getBaseUri() {
    return baseUri;
  }

  public Integer getMaxResults() {
    return maxResults;
  }

  public Map<String, Integer> getPageSizes() {
    return pageSizes;
  }

  @Override
  public String toString() {
    return "PropertyPathHelper[path=" + String.join("/", currentPath) + "]";
  }
}
