/*
 * Collects the parts of an OData request and renders them as text. A Builder, fixed to V3 or V4
 * when it is created, gathers filter, search, paging, expand, select, order and header values,
 * encoding or converting some of them as it goes, and build hands them to a QueryBuilder.
 * QueryBuilder then turns the stored values into query strings: V4 expand paths are merged into an
 * ExpandNodeImpl tree and written by ExpandNodeVisitorImpl, while select and orderBy lists are
 * joined with commas.
 */
package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderExpressionVisitor;
import com.calvelio.osa.odata.commons.core.expression.SearchExpression;
import com.calvelio.osa.odata.commons.core.server.ExpandNode;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QueryBuilder {

    public static final String SLASH = "/";
    public static final String PREFER = "Prefer";
    public static final String TRACK_CHANGES = "odata.track-changes";


    private String keyValue;
    private Boolean inlineCount;
    private String skipToken;
    private String filter;
    private String search;
    private String navProperty;
    private Integer top;
    private Integer skip;
    private Map<String, String> custom;
    /**
     * V3 expand paths, already joined with "/" and encoded by the builder.
     */
    private List<String> expands = new ArrayList<String>();
    /**
     * V4 expand paths, one list of segments per expand call; they are merged into a tree when
     * rendered.
     */
    private List<List<String>> expandsV4 = new ArrayList<List<String>>();
    private List<String> selects = new ArrayList<String>();
    private List<OrderByExpression> orderBys = new ArrayList<OrderByExpression>();
    /**
     * LinkedHashMap keeps headers in the order they were first added.
     */
    private Map<String, String> customHeaders = new LinkedHashMap<String, String>();
    private String mediaType;
    /**
     * The key is a V4 expand path and the value holds the nested options for its last segment.
     */
    private Map<List<String>, Map<QueryOption, Object>> expandsWithOptions = new HashMap<>();

    /**
     * Takes the builder's lists and maps by reference, not as copies, so later calls on the same
     * builder change this object too.
     */
    private QueryBuilder(Builder builder) {
        this.orderBys = builder.orderBys;
        this.filter = builder.filter;
        this.search = builder.search;
        this.keyValue = builder.keyValue;
        this.navProperty = builder.navProperty;
        this.top = builder.top;
        this.skip = builder.skip;
        this.inlineCount = builder.inlineCount;
        this.custom = builder.custom;
        this.expandsV4 = builder.expandsV4;
        this.selects = builder.selects;
        this.expands = builder.expands;
        this.customHeaders = builder.customHeaders;
        this.skipToken = builder.skipToken;
        this.expandsWithOptions = builder.expandsWithOptions;
        this.mediaType = builder.mediaType;
    }

    public static class BuilderOData3 extends Builder {
        public BuilderOData3() {
            super(ODataVersion.V3);
        }
    }

    public static class BuilderOData4 extends Builder {
        public BuilderOData4() {
            super(ODataVersion.V4);
        }
    }

    public static class Builder {

        private String filter;
        private String search;
        private String keyValue;
        private String navProperty;
        private Integer top;
        private Integer skip;
        private Boolean inlineCount;
        private String skipToken;
        private Map<String, String> custom;
        private List<List<String>> expandsV4 = new ArrayList<List<String>>();
        private List<String> expands = new ArrayList<String>();
        private List<String> selects = new ArrayList<String>();
        private List<OrderByExpression> orderBys = new ArrayList<OrderByExpression>();
        private Map<String, String> customHeaders = new LinkedHashMap<String, String>();
        private String mediaType;

        private final FilterQueryGenerator filterGenerator;

        private Map<List<String>, Map<QueryOption, Object>> expandsWithOptions = new HashMap<>();

        private ODataVersion oDataVersion;

        /**
         * The version selects the V3 or V4 branch in expand and select, and the dialect of the
         * filter generator.
         */
        public Builder(ODataVersion oDataVersion) {
            this.oDataVersion = oDataVersion;
            this.filterGenerator = new FilterQueryGenerator(oDataVersion);
        }

        public QueryBuilder build() {
            return new QueryBuilder(this);
        }

        public Builder orderBy(List<OrderByExpression> orderBys) {
            this.orderBys = orderBys;
            return this;
        }

        public Builder filter(String filter) {
            this.filter = filter;
            return this;
        }


        /**
         * Converts the expression to request text right away, using the generator for this
         * builder's version.
         */
        public Builder filter(CommonExpression exp) {
            this.filter = filterGenerator.toRequestString(exp);
            return this;
        }

        /**
         * Stores the expression's string form; exp must not be null.
         */
        public Builder search(SearchExpression exp) {
            this.search = exp.toString();
            return this;
        }

        public Builder top(Integer top) {
            this.top = top;
            return this;
        }

        public Builder skip(Integer skip) {
            this.skip = skip;
            return this;
        }

        public Builder inlineCount() {
            this.inlineCount = true;
            return this;
        }

        public Builder skipToken(String skipToken) {
            this.skipToken = skipToken;
            return this;
        }

        public Builder custom(Map<String, String> custom) {
            this.custom = custom;
            return this;
        }

        /**
         * Replaces the whole path list, including any paths added earlier through expand.
         */
        public Builder expandsV4(List<List<String>> expandsV4) {
            this.expandsV4 = expandsV4;
            return this;
        }

        /**
         * V3 joins the segments into one "A/B" string now; V4 keeps them as a list so that
         * buildExpandV4 can merge shared prefixes.
         */
        public Builder expand(String... expands) {
            if (oDataVersion == ODataVersion.V3) {
                this.expands.add(buildParametersOData3(Arrays.asList(expands), SLASH));
            } else {
                this.expandsV4.add(Arrays.asList(expands));
            }
            return this;
        }

        /**
         * Keyed by path, so calling again with the same segments replaces the earlier options; the
         * order of different paths is not kept, since a HashMap holds them.
         */
        public Builder expand(Map<QueryOption, Object> options, String...expands) {
            if (oDataVersion == ODataVersion.V3) {
                throw new IllegalArgumentException("Use Builder(ODataVersion.V4).expand(String ... expands). Nested system query options are not supported in OData V3");
            }
            this.expandsWithOptions.put(Arrays.asList(expands), options);

            return this;
        }

        /**
         * Only for V3, where the segments are joined with "/"; V4 callers must use select(String).
         */
        public Builder select(String... selects) {
            if (oDataVersion == ODataVersion.V3) {
                this.selects.add(buildParametersOData3(Arrays.asList(selects), SLASH));
                return this;
            } else {
                throw new IllegalArgumentException("Use Builder(ODataVersion.V4).select(String select).");
            }
        }



        public Builder mediaType(String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * Encodes the single value and is accepted in either version.
         */
        public Builder select(String select) {
            this.selects.add(Utils.encode(select));
            return this;
        }

        /**
         * Appends to an existing value with a comma: adding "a" and then "b" under one name gives
         * "a,b".
         */
        public Builder addHeader(String name, String value) {
            String updateValue = value;
            if (this.customHeaders.containsKey(name)) {
                updateValue = this.customHeaders.get(name) + "," + value;
            }
            this.customHeaders.put(name, updateValue);
            return this;
        }

        public Builder setHeader(String name, String value) {
            this.customHeaders.put(name, value);
            return this;
        }

        public Builder removeHeader(String name) {
            this.customHeaders.remove(name);
            return this;
        }

        /**
         * The tags are joined with ", " before addHeader, so ifMatch("x","y") yields "x, y", and a
         * second call with "z" gives "x, y,z".
         */
        public Builder ifMatch(String... ifMatch) {
            addHeader("If-Match", StringUtils.join(ifMatch, ", "));
            return this;
        }

        public Builder ifNoneMatch(String... ifNoneMatch) {
            addHeader("If-None-Match", StringUtils.join(ifNoneMatch, ", "));
            return this;
        }

        /**
         * Each parameter is encoded on its own; one that contains "/" is split, each piece is
         * encoded and the pieces are rejoined with "/", so for "Orders/Items" the slash itself
         * never goes to Utils.encode.
         */
        private static String buildParametersOData3(List<String> params, String delimiter) {
            StringBuilder result = new StringBuilder();

            if (!params.isEmpty()) {
                for (Iterator<String> item = params.iterator(); item.hasNext(); ) {
                    String select = item.next();
                    if (select.contains(SLASH)) {
                        String[] selectParts = select.split(SLASH);
                        result.append(buildParametersString(Arrays.asList(selectParts), SLASH, true));
                    } else {
                        result.append(Utils.encode(select));
                    }
                    result.append(item.hasNext() ? delimiter : "");
                }
            }
            return result.toString();
        }

        /**
         * Goes through addHeader, so an existing Prefer value is kept and the track-changes value
         * is appended after a comma.
         */
        public Builder setTrackChangesPref() {
            addHeader(PREFER, TRACK_CHANGES);
            return this;
        }
    }

    /**
     * Merges all V4 paths into one tree and writes the root's children as top-level items without
     * the $expand= prefix; the root's own name is never written. Example: the paths [A,B], [A,C]
     * and [D] give "A($expand=B,C),D".
     */
    public String buildExpandV4() {
        String result = "";

        ExpandNodeImpl rootExpandNode = new ExpandNodeImpl("root"); // Set name for debugging
        for (List<String> expandV4 : this.expandsV4) {
            populateExpandTree(expandV4, rootExpandNode);
        }
        ExpandNodeVisitorImpl expandNodeVisitorImpl = new ExpandNodeVisitorImpl();
        int index = 1;
        int length = rootExpandNode.getChildNodes().size();
        expandNodeVisitorImpl.setIndex(index);
        expandNodeVisitorImpl.setLength(length);
        expandNodeVisitorImpl.setIsRoot(true);
        // The root's children share one visitor, so its index and length put commas between them.
        for(ExpandNode node : rootExpandNode.getChildNodes()) {
            node.accept(expandNodeVisitorImpl);
        }

        result = expandNodeVisitorImpl.toString();
        return result;
    }

    /**
     * Walks the path down from the root, reusing existing nodes by name, so only missing segments
     * are created.
     */
    private void populateExpandTree(List<String> expands, ExpandNodeImpl parentNode) {

        ExpandNodeImpl parent = parentNode;
         for (String name : expands) {
             ExpandNode child = parent.addChild(name);
            parent = (ExpandNodeImpl) child;
        }
    }

    /**
     * Only the last segment receives the options; earlier segments are reused or created without
     * them. Example: the path [A,B] with top=2 gives "A($expand=B($top=2))".
     */
    private void populateExpandTree(List<String> expands, Map<QueryOption, Object> options, ExpandNodeImpl parentNode) {

        ExpandNodeImpl parent = parentNode;
        int index = 1;
        for (String name : expands) {
            ExpandNode child;
            if (index == expands.size()) {
                child = parent.addChild(name, options);
            } else {
                child = parent.addChild(name);
            }
            parent = (ExpandNodeImpl) child;
            index++;
        }
    }

    /**
     * Joins the stored selects with commas, passing each through Utils.encode again when isEncode
     * is true.
     */
    public String buildSelect(boolean isEncode) {
            return buildParametersString(this.selects, ",", isEncode);
    }

    public static String selectToString(List<String> selects, boolean isEncode) {
        return buildParametersString(selects, ",", isEncode);
    }

    /**
     * An empty list gives an empty string; otherwise the values are joined with the delimiter,
     * with none after the last.
     */
    private static String buildParametersString(List<String> params, String delimiter, boolean isEncode) {
        StringBuilder result = new StringBuilder();

        if (!params.isEmpty()) {
            for (Iterator<String> item = params.iterator(); item.hasNext(); ) {
                String value = null;
                if (isEncode) {
                    value = Utils.encode(item.next());
                } else {
                    value = item.next();
                }
                result.append(value);
                result.append(item.hasNext() ? delimiter : "");
            }
        }

        return result.toString();
    }

    /**
     * Reads orderBys directly; an empty list gives an empty string.
     */
    public String buildOrderBy() {
        StringBuilder result = new StringBuilder();
        if (!orderBys.isEmpty()) {
            result = getOrderByString(orderBys.iterator());
        }
        return result.toString();
    }

    /**
     * Null or empty input gives an empty string.
     */
    public static String orderByToString(List<OrderByExpression> expressions) {
        StringBuilder result = new StringBuilder();
        if (expressions != null && !expressions.isEmpty()) {
            result = getOrderByString(expressions.iterator());
        }
        return result.toString();
    }

    /**
     * An expression with a property name is written as "name asc" or "name desc", and any
     * direction other than ASCENDING gives desc; other expressions are rendered by
     * OrderExpressionVisitor. Example: Name ascending and Price descending give "Name asc,Price
     * desc".
     */
    private static StringBuilder getOrderByString(Iterator<OrderByExpression> items) {
        StringBuilder result = new StringBuilder();
        for (Iterator<OrderByExpression> item = items; item.hasNext(); ) {
            OrderByExpression expression = item.next();
            if (expression.getPropertyName() != null) {
                result.append(expression.getPropertyName());
                result.append(" ");
                if (expression.getDirection() == OrderByExpression.Direction.ASCENDING) {
                    result.append("asc");
                } else {
                    result.append("desc");
                }
            } else {
                result.append(OrderExpressionVisitor.asString(expression, true));
            }
            result.append(item.hasNext() ? "," : "");
        }
        return result;
    }

    public String getFilter() {
        return filter;
    }

    public String getSearch() {
        return search;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public String getNavProperty() {
        return navProperty;
    }

    public Integer getTop() {
        return top;
    }

    public Integer getSkip() {
        return skip;
    }

    public String getSkipToken() {
        return skipToken;
    }


    public String getMediaType() {
        return mediaType;
    }

    public Boolean getInlineCount() {
        return inlineCount;
    }

    public Map<String, String> getCustom() {
        return custom;
    }

    public List<String> getExpands() {
        return expands;
    }


    /**
     * Returns only the first V4 path's segments, or null when none were added.
     */
    public List<String> getExpandsV4() {
        if (expandsV4 != null && !expandsV4.isEmpty()) {
            return expandsV4.get(0);
        }

        return null;
    }

    public List<String> getSelects() {
        return selects;
    }

    public List<OrderByExpression> getOrderBys() {
        return orderBys;
    }

    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    /**
     * Unlike Builder.addHeader, this replaces any existing value instead of appending to it.
     */
    public void addHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    public Map<List<String>, Map<QueryOption, Object>> getExpandsWithOptions() {
        return expandsWithOptions;
    }

    /**
     * Renders the same way as buildExpandV4 but for paths with nested options; the order of
     * siblings follows HashMap iteration, not the order in which expand was called.
     */
    public String buildExpandWithOptions() {
        String result = "";

        ExpandNodeImpl rootExpandNode = new ExpandNodeImpl("root"); // Set name for debugging
        this.expandsWithOptions.forEach((k,v) -> populateExpandTree(k, v, rootExpandNode));
        ExpandNodeVisitorImpl expandNodeVisitorImpl = new ExpandNodeVisitorImpl();
        int index = 1;
        int length = rootExpandNode.getChildNodes().size();
        expandNodeVisitorImpl.setIndex(index);
        expandNodeVisitorImpl.setLength(length);
        expandNodeVisitorImpl.setIsRoot(true);
        for(ExpandNode node : rootExpandNode.getChildNodes()) {
            node.accept(expandNodeVisitorImpl);
        }

        result = expandNodeVisitorImpl.toString();

        return result;
    }
}
