/*
 * Holds one optional string of permission content. The builder writes through to the wrapped
 * instance and build() returns it, and the attribute map is a fresh LinkedHashMap with the single
 * Content entry.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public class Permissions extends ODataType {
	private static final long serialVersionUID = 54L;

	public static final String Content = "Content";

	@Valid
	private String content;

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return this.content;
	}

	@Override
	public Permissions clone() throws CloneNotSupportedException {
		return (Permissions) super.clone();
	}

	protected Map<String, Object> getODataTypeAttributes() {
		// Built fresh rather than taken from a parent, so only Content appears; the key is present
		// even when content is null.
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put(Content, content);
		return attributes;
	}

	public static PermissionsBuilder<?> builder() {
		return builder(new Permissions());
	}

	public static PermissionsBuilder<?> builder(Permissions instance) {
		return new PermissionsBuilder<>(instance);
	}

	public static class PermissionsBuilder<T extends PermissionsBuilder<T>> {

		private Permissions instance;

		protected PermissionsBuilder(Permissions instance) {
			this.instance = instance;
		}

		public Permissions build() {
			return instance;
		}

		public T setContent(String content) {
			this.instance.setContent(content);
			// The cast is unchecked but holds because T extends this builder, which keeps chains
			// typed for subclasses.
			return (T) this;
		}
	}

}
