package com.calvelio.osa.odata.commons.core;

import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A collection of OData entities.
 */
public class EntityCollection<T> implements Serializable {

	private static final long serialVersionUID = 3183463102866567975L;

	private Integer count;

	private List<T> entities = new ArrayList<T>();

	/**
	 * URL of next elements
	 */
	private URI next;

	/**
	 * URL of delta elements
	 */
	private URI deltaLink;

	/**
	 * Parsed skipToken from next URL;
	 */
	private String skipToken;

	/**
	 * Alternative to skiptoken (if skiptoken does not apply to the API. It replaces skip)
	 */
	private Integer skip;

	/**
	 * Factory method for creation null-safe EnityCollections. This is especially usefull for creation EntityCollections
	 * with null constructor parameter.
	 * 
	 * @param entities
	 *            list of entities for wrapping.
	 * @return wrapped list of entities or null if entities are null.
	 */
	public static <T> EntityCollection<T> create(final List<T> entities) {
		if (entities == null) {
			return null;
		}
		return new EntityCollection<T>(entities);
	}

	/**
	 * Creates zero-element EntityCollection
	 */
	public EntityCollection() {
	}

	/**
	 * @param entities
	 *            list of entities.
	 */
	public EntityCollection(final List<T> entities) {
		super();
		// Keeps the caller's list itself, so later changes to that list show here.
		this.entities = entities;
	}

	/**
	 * Creates an <code>EntityCollection</code> with the given <code>entities</code> and integer <code>count</code>.
	 * 
	 * @param entities
	 *            set entities to the collection
	 * @param count
	 *            sum of members in collection
	 */
	public EntityCollection(final List<T> entities, final Integer count) {
		super();
		this.entities = entities;
		this.count = count;
	}

	/**
	 * Creates an <code>EntityCollection</code> with the given <code>entities</code> and integer <code>count</code>
	 * and <code>skipToken</code>.
	 * 
	 * @param entities
	 *            set entities to the collection
	 * @param count
	 *            sum of members in collection
	 * @param skipToken
	 *            token to get next page of data
	 */
	public EntityCollection(final List<T> entities, final Integer count, final String skipToken) {
		// A literal null third argument is ambiguous with the skip constructor and needs a cast.
		super();
		this.entities = entities;
		this.count = count;
		this.skipToken = skipToken;
	}

	/**
	 * The constructor that supports $top,$count,$skip mechanism for paging.
	 * 
	 * @param entities
	 *            loaded entities
	 * @param total
	 *            total count of entities
	 * @param skip
	 *            index where loaded entities starts from total count
	 */
	public EntityCollection(final List<T> entities, final Integer total, final Integer skip) {
		super();
		this.entities = entities;
		this.count = total;
		this.skip = skip;
	}

	public void setCount(final Integer count) {
		this.count = count;
	}

	public Integer getCount() {
		return count;
	}

	public void setEntities(final List<T> entities) {
		this.entities = entities;
	}

	public List<T> asList() {
		return this.entities;
	}

	/**
	 * @param next
	 *            URL of next elements; the skip token or skip value is parsed from it
	 */
	public void setNext(URI next) {
		// Parsing happens only when no skip token is set yet; a token set earlier is kept.
		this.next = next;
		parseSkipToken(next);
	}

	public URI getNext() {
		return next;
	}

	public boolean hasNext() {
		// A next link alone is not enough; a skip token or skip value must also be known.
		return (next != null && (skipToken != null || skip != null));
	}

	public URI getDeltaLink() {
		return deltaLink;
	}

	public void setDeltaLink(URI deltaLink) {
		this.deltaLink = deltaLink;
	}

	/**
	 * Returns the raw, undecoded value, e.g. "$deltatoken=abc&x=1" gives "abc"; null without a
	 * delta link, query or token.
	 */
	public String getDeltaToken() {
		if (deltaLink != null && deltaLink.getQuery() != null) {
			String queryParams[] = deltaLink.getQuery().split("&");
			String dtKey = "$deltatoken=";
			for (String queryParam : queryParams) {
				if (queryParam.startsWith(dtKey)) {
					return queryParam.substring(dtKey.length());
				}
			}
		}
		return null;
	}

	public String getSkipToken() {
		return skipToken;
	}

	public void setSkipToken(String skipToken) {
		this.skipToken = skipToken;
	}

	public Integer getSkip() {
		return skip;
	}

	public void setSkip(Integer skip) {
		this.skip = skip;
	}

	private void parseSkipToken(URI uri) {
		if (uri == null || skipToken != null || uri.getQuery() == null) {
			return;
		}

		// The raw query is split first, then each parameter is decoded once, so an encoded '&' or
		// '%' inside a token survives.
		String queryParams = uri.getRawQuery();
		String query[] = queryParams.split("&");
		String stKey = "$skiptoken=";
		String skipKey = "$skip=";

		// The first $skiptoken or $skip found wins; "?$skip=20&$top=10" sets skip to 20. A
		// non-numeric skip throws NumberFormatException.
		for (int i = 0; i < query.length; i++) {
			String qp = (String) Utils.decode(query[i]);
			if (qp.startsWith(stKey)) {
				skipToken = qp.substring(stKey.length());
				return;
			} else if (qp.startsWith(skipKey)) {
				skip = Integer.valueOf(qp.substring(skipKey.length()));
				return;
			}
		}
	}
}
