package com.calvelio.osa.commons.config;

import java.util.Objects;

/**
 * Tag telling apart instances that run on the same host with the same configuration.
 */
public class InstanceTag {

	private final String tag;

	public InstanceTag(String tag) {
		this.tag = tag == null ? "" : tag;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof InstanceTag && tag.equals(((InstanceTag) o).tag);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tag);
	}

	@Override
	public String toString() {
		return tag;
	}
}
