/*
 * Holds the query options of one V3 request, adding the request headers and the inline count to
 * the options kept by the inherited holder. The nested Builder creates one holder up front and
 * writes each option straight into its fields, including the inherited ones. build returns that
 * same instance. toString walks the options in a fixed order and passes a flag from each append
 * call to the next.
 */
package com.calvelio.osa.odata4j.core.server;

import com.calvelio.osa.odata.commons.core.expression.BoolCommonExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;
import com.calvelio.osa.odata.commons.core.expression.SearchExpression;
import com.calvelio.osa.odata.commons.core.server.AbstractQueryHolder;
import com.calvelio.osa.odata.commons.core.server.ExpandNode;
import com.calvelio.osa.odata.commons.core.server.InlineCount;

import java.util.List;
import java.util.Map;

import org.odata4j.producer.ODataHeadersContext;

/**
 * The query options of one V3 request as handed to repositories. A holder made with the no-arg
 * constructor carries no options at all.
 */
public class QueryHolderImpl extends AbstractQueryHolder {

    /**
     * Set only through the Builder, so a holder from the public constructor keeps it null.
     */
    private ODataHeadersContext headersContext;
    /**
     * Also set only by the Builder; getInlineCount returns it as stored, null unless the builder
     * set it.
     */
    private InlineCount inlineCount;

    /**
     * The Builder starts from this constructor too, then fills the fields of the instance in
     * place.
     */
    public QueryHolderImpl() {
        super();
    }

    /**
     * OData V3 has no $search, so there is never a search expression.
     */
    @Override
    public SearchExpression getSearch() {
        return null;
    }

    @Override
    public InlineCount getInlineCount() {
        return inlineCount;
    }

    /**
     * The headers of the request the options came from; null for holders built internally.
     */
    public ODataHeadersContext getHeadersContext() {
        return headersContext;
    }

    /**
     * Lists the options that are set, e.g. "QueryHolder[top=10,skip=5]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("QueryHolder[");
        boolean first = true;
        // Each append call gets the flag the previous one returned, so the order of these calls is
        // the order of the entries in the output.
        first = append(sb, "top", top, first);
        first = append(sb, "skip", skip, first);
        first = append(sb, "filter", filter, first);
        first = append(sb, "orderBy", orderBy, first);
        first = append(sb, "skipToken", skipToken, first);
        first = append(sb, "customOptions", customOptions, first);
        first = append(sb, "select", select, first);
        first = append(sb, "expand", expandNodes, first);
        // The flag after the last entry is not needed, so this result is dropped.
        append(sb, "inlineCount", inlineCount, first);
        return sb.append("]").toString();
    }

    /**
     * Every option left unset stays null in the built holder.
     */
    public static class Builder {

        /**
         * One instance is shared by every setter call and returned by build. Calling build twice
         * gives the same object, and setters used after build still change it.
         */
        private final QueryHolderImpl holder = new QueryHolderImpl();

        public Builder top(Integer top) {
            // Writes the inherited field directly with no range check, so negative or null values
            // pass through as given.
            holder.top = top;
            return this;
        }

        public Builder skip(Integer skip) {
            holder.skip = skip;
            return this;
        }

        public Builder filter(BoolCommonExpression filter) {
            holder.filter = filter;
            return this;
        }

        public Builder orderBy(List<OrderByExpression> orderBy) {
            holder.orderBy = orderBy;
            return this;
        }

        public Builder skipToken(String skipToken) {
            holder.skipToken = skipToken;
            return this;
        }

        public Builder customOptions(Map<String, String> customOptions) {
            holder.customOptions = customOptions;
            return this;
        }

        public Builder select(List<String> select) {
            holder.select = select;
            return this;
        }

        /**
         * The list reference is stored as passed, not copied, so later changes the caller makes to
         * it show in the holder.
         */
        public Builder expand(List<ExpandNode> expandNodes) {
            holder.expandNodes = expandNodes;
            return this;
        }

        public Builder headersContext(ODataHeadersContext headersContext) {
            holder.headersContext = headersContext;
            return this;
        }

        public Builder inlineCount(InlineCount inlineCount) {
            holder.inlineCount = inlineCount;
            return this;
        }

        public QueryHolderImpl build() {
            return holder;
        }
    }
}
