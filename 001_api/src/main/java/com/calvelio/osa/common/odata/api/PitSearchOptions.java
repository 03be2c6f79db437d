package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * options for date and/or location search criteria (Point In Time).
 * <p>
 * Defined by {@link #getResearchDate}&nbsp;
 * <p>
 * Defined by {@link #getFilterFieldId}&nbsp;
 * <p>
 * Defined by {@link #getDocumentPitStates}&nbsp;
 * <p>
 * Defined by {@link #getDocumentFamilyPitStates}&nbsp;
 * <p>
 * Defined by {@link #getPitSearchRule}&nbsp;
 */
@MappedNamespace(name = "common")
public class PitSearchOptions extends ODataType {
	private static final long serialVersionUID = 54L;

	public static final String ResearchDate = "ResearchDate";
	public static final String FilterFieldId = "FilterFieldId";
	public static final String DocumentPitStates = "DocumentPitStates";
	public static final String DocumentFamilyPitStates = "DocumentFamilyPitStates";
	public static final String PitSearchRule = "PitSearchRule";

	/**
	 * Specifies a date range for temporal documents.
	 */
	@Valid
	@NotNull
	private DateTimeRestriction researchDate;

	/**
	 * If specified, the fieldId is used for specifying a field of type {@link PlainDateType} or a field of enumType
	 * {@link PlainDateLocType} on which the filter applied to limit the search to be executed.
	 */
	@Valid
	private String filterFieldId;

	/**
	 * Filter states for search on date only
	 */
	@Valid
	@NotNull
	private String documentPitStates;

	/**
	 * For location or location + date, search on same document using a spread of PIT values
	 */
	@Valid
	private List<String> documentFamilyPitStates;

	/**
	 * Determines which PIT date to use for the temporal searching and or viewing
	 */
	@Valid
	private PitContextSearchRule pitSearchRule;

	/**
	 * Specifies a date range for temporal documents.
	 */
	public void setResearchDate(DateTimeRestriction researchDate) {
		// researchDate and documentPitStates are @NotNull, while filterFieldId,
		// documentFamilyPitStates and pitSearchRule may stay null. None of this is checked by the
		// setters.
		this.researchDate = researchDate;
	}

	/**
	 * Specifies a date range for temporal documents.
	 */
	public DateTimeRestriction getResearchDate() {
		return this.researchDate;
	}

	/**
	 * If specified, the fieldId is used for specifying a field of type {@link PlainDateType} or a field of enumType
	 * {@link PlainDateLocType} on which the filter applied to limit the search to be executed.
	 */
	public void setFilterFieldId(String filterFieldId) {
		this.filterFieldId = filterFieldId;
	}

	/**
	 * If specified, the fieldId is used for specifying a field of type {@link PlainDateType} or a field of enumType
	 * {@link PlainDateLocType} on which the filter applied to limit the search to be executed.
	 */
	public String getFilterFieldId() {
		return this.filterFieldId;
	}

	/**
	 * Filter states for search on date only
	 */
	public void setDocumentPitStates(String documentPitStates) {
		this.documentPitStates = documentPitStates;
	}

	/**
	 * Filter states for search on date only
	 */
	public String getDocumentPitStates() {
		return this.documentPitStates;
	}

	/**
	 * For location or location + date, search on same document using a spread of PIT values
	 */
	public void setDocumentFamilyPitStates(List<String> documentFamilyPitStates) {
		// The list is kept by reference, so later changes made by the caller show through the
		// getter and the attribute map.
		this.documentFamilyPitStates = documentFamilyPitStates;
	}

	/**
	 * For location or location + date, search on same document using a spread of PIT values
	 */
	public List<String> getDocumentFamilyPitStates() {
		return this.documentFamilyPitStates;
	}

	/**
	 * Determines which PIT date to use for the temporal searching and or viewing
	 */
	public void setPitSearchRule(PitContextSearchRule pitSearchRule) {
		// Null is accepted, which includes the null that PitContextSearchRule.valueOf(int) returns
		// for an unknown number.
		this.pitSearchRule = pitSearchRule;
	}

	/**
	 * Determines which PIT date to use for the temporal searching and or viewing
	 */
	public PitContextSearchRule getPitSearchRule() {
		return this.pitSearchRule;
	}

	@Override
	public PitSearchOptions clone() throws CloneNotSupportedException {
		return (PitSearchOptions) super.clone();
	}

	protected Map<String, Object> getODataTypeAttributes() {
		// Insertion order fixes the attribute order: ResearchDate, FilterFieldId,
		// DocumentPitStates, DocumentFamilyPitStates, PitSearchRule.
		Map<String, Object> attributes = new LinkedHashMap<>();
		// Optional fields that are null still get their key, with a null value.
		attributes.put(ResearchDate, researchDate);
		attributes.put(FilterFieldId, filterFieldId);
		attributes.put(DocumentPitStates, documentPitStates);
		attributes.put(DocumentFamilyPitStates, documentFamilyPitStates);
		// The enum constant itself goes in, not the int from its getValue().
		attributes.put(PitSearchRule, pitSearchRule);
		return attributes;
	}

	public static PitSearchOptionsBuilder<?> builder() {
		return builder(new PitSearchOptions());
	}

	public static PitSearchOptionsBuilder<?> builder(PitSearchOptions instance) {
		// Changes the given instance in place, and build() returns that same object rather than a
		// new one.
		return new PitSearchOptionsBuilder<>(instance);
	}

	public static class PitSearchOptionsBuilder<T extends PitSearchOptionsBuilder<T>> {

		private PitSearchOptions instance;

		protected PitSearchOptionsBuilder(PitSearchOptions instance) {
			this.instance = instance;
		}

		/**
		 * No required field is checked here. An instance missing researchDate or documentPitStates
		 * is returned as is.
		 */
		public PitSearchOptions build() {
			return instance;
		}

		public T setResearchDate(DateTimeRestriction researchDate) {
			this.instance.setResearchDate(researchDate);
			return (T) this;
		}

		public T setFilterFieldId(String filterFieldId) {
			this.instance.setFilterFieldId(filterFieldId);
			return (T) this;
		}

		public T setDocumentPitStates(String documentPitStates) {
			this.instance.setDocumentPitStates(documentPitStates);
			return (T) this;
		}

		public T setDocumentFamilyPitStates(List<String> documentFamilyPitStates) {
			this.instance.setDocumentFamilyPitStates(documentFamilyPitStates);
			return (T) this;
		}

		public T setPitSearchRule(PitContextSearchRule pitSearchRule) {
			this.instance.setPitSearchRule(pitSearchRule);
			return (T) this;
		}
	}

}
