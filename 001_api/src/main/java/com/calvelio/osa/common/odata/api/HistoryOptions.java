package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generated class for {@code HistoryOptions} complex type.
 */
@MappedNamespace(name = "common")
public class HistoryOptions extends ODataType {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 54L;

    /**
     * These strings are the keys used in getODataTypeAttributes, so renaming one changes the
     * attribute name in the map.
     */
    public static final String Action = "Action";
    public static final String Tag = "Tag";
    public static final String SaveToHistory = "SaveToHistory";

    /**
     * @param action the action that triggered this request
     */
    @Valid
    private String action;

    /**
     * @param tag a group of requests that should be affected by common overrides
     */
    @Valid
    private String tag;

    /**
     * @param saveToHistory should the request be saved in history
     */
    @Valid
    @NotNull
    private Boolean saveToHistory;

    /**
     * See {@link #action}.
     */
    public void setAction(final String action) {
        this.action = action;
    }

    /**
     * See {@link #action}.
     */
    public String getAction() {
        return action;
    }

    /**
     * See {@link #tag}.
     */
    public void setTag(final String tag) {
        this.tag = tag;
    }

    /**
     * See {@link #tag}.
     */
    public String getTag() {
        return tag;
    }

    /**
     * See {@link #saveToHistory}.
     */
    public void setSaveToHistory(final Boolean saveToHistory) {
        // The setter accepts null; the @NotNull rule on saveToHistory is only reported when the
        // object is validated.
        this.saveToHistory = saveToHistory;
    }

    /**
     * See {@link #saveToHistory}.
     */
    public Boolean getSaveToHistory() {
        return saveToHistory;
    }

    /**
     * The covariant return type spares callers a cast; how deep the copy goes is decided by the
     * superclass clone.
     */
    @Override
    public HistoryOptions clone() throws CloneNotSupportedException {
        return (HistoryOptions) super.clone();
    }

    protected Map<String, Object> getODataTypeAttributes() {
        // A fresh LinkedHashMap keeps insertion order, so entries come out as Action, Tag,
        // SaveToHistory, and null fields are still put with null values.
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(Action, action);
        attributes.put(Tag, tag);
        attributes.put(SaveToHistory, saveToHistory);
        return attributes;
    }

    public static HistoryOptionsBuilder<?> builder() {
        return builder(new HistoryOptions());
    }

    /**
     * The builder writes into the given instance rather than a copy, so build() returns that same
     * object.
     */
    public static HistoryOptionsBuilder<?> builder(final HistoryOptions instance) {
        return new HistoryOptionsBuilder<>(instance);
    }

    /**
     * T is the concrete builder type, so chained setters keep returning the subclass builder.
     */
    public static class HistoryOptionsBuilder<T extends HistoryOptionsBuilder<T>> {

        private HistoryOptions instance;

        protected HistoryOptionsBuilder(final HistoryOptions instance) {
            this.instance = instance;
        }

        public HistoryOptions build() {
            return instance;
        }

        /**
         * @param action the action that triggered this request
         */
        @SuppressWarnings("unchecked")
        public T setAction(final String action) {
            instance.setAction(action);
            return (T) this;
        }

        /**
         * @param tag a group of requests that should be affected by common overrides
         */
        @SuppressWarnings("unchecked")
        public T setTag(final String tag) {
            instance.setTag(tag);
            return (T) this;
        }

        /**
         * @param saveToHistory should the request be saved in history
         */
        @SuppressWarnings("unchecked")
        public T setSaveToHistory(final Boolean saveToHistory) {
            instance.setSaveToHistory(saveToHistory);
            return (T) this;
        }
    }
}
