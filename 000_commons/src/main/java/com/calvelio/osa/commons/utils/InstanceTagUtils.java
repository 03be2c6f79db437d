package com.calvelio.osa.commons.utils;

import com.calvelio.osa.commons.config.InstanceTag;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.ApplicationContext;

/**
 * Builds instance tags from the InstanceTag beans of an application context.
 */
public final class InstanceTagUtils {

	private InstanceTagUtils() {
	}

	/**
	 * Joins the tags of the context's InstanceTag beans with "-", in bean name order; without such
	 * beans the tag is empty.
	 */
	public static InstanceTag generateInstanceTag(ApplicationContext applicationContext) {
		return new InstanceTag(contextTag(applicationContext));
	}

	/**
	 * The given instance name, after the context's tag if there is one.
	 */
	public static InstanceTag generateInstanceTag(ApplicationContext applicationContext, String instanceName) {
		String contextTag = contextTag(applicationContext);
		if (StringUtil.isEmpty(contextTag, true)) {
			return new InstanceTag(instanceName);
		}
		return new InstanceTag(StringUtil.isEmpty(instanceName, true) ? contextTag : contextTag + "-" + instanceName);
	}

	private static String contextTag(ApplicationContext applicationContext) {
		if (applicationContext == null) {
			return "";
		}
		Map<String, InstanceTag> beans = new TreeMap<>(applicationContext.getBeansOfType(InstanceTag.class, false, false));
		StringBuilder sb = new StringBuilder();
		for (InstanceTag tag : beans.values()) {
			if (!StringUtil.isEmpty(tag.getTag(), true)) {
				sb.append(sb.length() > 0 ? "-" : "").append(tag.getTag());
			}
		}
		return sb.toString();
	}
}
