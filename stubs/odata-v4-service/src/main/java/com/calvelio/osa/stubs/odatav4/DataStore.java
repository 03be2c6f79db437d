/*
 * Stand-in for the data of an OData V4 service (see ODataV4Service): entity sets held in memory.
 */
package com.calvelio.osa.stubs.odatav4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.olingo.commons.api.data.Entity;

/**
 * Entities per entity set, the keys linked through navigation properties, media content, and a
 * change log for delta responses. Keys are the key property's value as text (e.g. "7"); a link is
 * stored under "Set(key)/Navigation" and holds keys of the target set. Every change gets the next
 * version number; a delta token is the version the client last saw.
 */
public class DataStore {

	private final Map<String, List<Entity>> sets = new LinkedHashMap<>();

	private final Map<String, Set<String>> links = new HashMap<>();

	private final Map<String, byte[]> media = new HashMap<>();

	private final Map<String, String> mediaTypes = new HashMap<>();

	private final Map<String, Integer> changed = new HashMap<>();

	private final Map<String, Map<String, Integer>> deleted = new HashMap<>();

	private int version;

	public synchronized List<Entity> getEntities(String set) {
		return sets.computeIfAbsent(set, s -> new ArrayList<>());
	}

	public synchronized Entity find(String set, String keyName, String key) {
		for (Entity entity : getEntities(set)) {
			if (key.equals(keyOf(entity, keyName))) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * Adds or replaces the entity with the same key.
	 */
	public synchronized void put(String set, String keyName, Entity entity) {
		String key = keyOf(entity, keyName);
		Entity existing = find(set, keyName, key);
		if (existing != null) {
			getEntities(set).remove(existing);
		}
		getEntities(set).add(entity);
		changed.put(set + "(" + key + ")", ++version);
		deletedIn(set).remove(key);
	}

	public synchronized void touch(String set, String key) {
		changed.put(set + "(" + key + ")", ++version);
	}

	public synchronized void remove(String set, String keyName, String key) {
		getEntities(set).remove(find(set, keyName, key));
		links.keySet().removeIf(link -> link.startsWith(set + "(" + key + ")/"));
		media.remove(set + "(" + key + ")");
		changed.remove(set + "(" + key + ")");
		deletedIn(set).put(key, ++version);
	}

	public synchronized Set<String> getLinks(String set, String key, String navigation) {
		return links.computeIfAbsent(set + "(" + key + ")/" + navigation, l -> new LinkedHashSet<>());
	}

	public synchronized byte[] getMedia(String set, String key) {
		return media.get(set + "(" + key + ")");
	}

	public synchronized String getMediaType(String set, String key) {
		return mediaTypes.get(set + "(" + key + ")");
	}

	public synchronized void putMedia(String set, String key, byte[] content, String mediaType) {
		media.put(set + "(" + key + ")", content);
		mediaTypes.put(set + "(" + key + ")", mediaType);
	}

	public synchronized void removeMedia(String set, String key) {
		media.remove(set + "(" + key + ")");
		mediaTypes.remove(set + "(" + key + ")");
	}

	public synchronized int getVersion() {
		return version;
	}

	/**
	 * Entities of the set changed after the given version.
	 */
	public synchronized List<Entity> changedSince(String set, String keyName, int since) {
		List<Entity> result = new ArrayList<>();
		for (Entity entity : getEntities(set)) {
			Integer changedAt = changed.get(set + "(" + keyOf(entity, keyName) + ")");
			if (changedAt != null && changedAt > since) {
				result.add(entity);
			}
		}
		return result;
	}

	/**
	 * Keys of the set's entities deleted after the given version.
	 */
	public synchronized List<String> deletedSince(String set, int since) {
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : deletedIn(set).entrySet()) {
			if (entry.getValue() > since) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	private Map<String, Integer> deletedIn(String set) {
		return deleted.computeIfAbsent(set, s -> new HashMap<>());
	}

	public static String keyOf(Entity entity, String keyName) {
		return entity.getProperty(keyName) == null || entity.getProperty(keyName).getValue() == null ? null
				: String.valueOf(entity.getProperty(keyName).getValue());
	}

}
