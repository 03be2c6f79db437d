package com.calvelio.osa.odata.commons.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of OData entities.
 */
public class TrackingChangesCollection<T> extends EntityCollection<ODataType> {

    private static final long serialVersionUID = 1L;
    private String trackingChangesToken;

    public TrackingChangesCollection(String trackingChangesToken) {
        super();
        this.trackingChangesToken = trackingChangesToken;
    }

    public TrackingChangesCollection(final List<ODataType> entities, String trackingChangesToken) {
        super(entities);
        this.trackingChangesToken = trackingChangesToken;
    }

    /**
     * Creates an <code>EntityCollection</code> and set the <code>entities</code> and integer <code>count</code>.
     *
     * @param entities
     *            set entities to the collection
     * @param trackingChangesToken
     *            tracking changes token to restore and get next collection
     * @param count
     *            sum of members in collection
     */
    public TrackingChangesCollection(final List<ODataType> entities, String trackingChangesToken, final Integer count) {
        super(entities, count);
        this.trackingChangesToken = trackingChangesToken;
    }

    /**
     * The constructor that supports $top,$count,$skip mechanism for paging.
     *
     * @param entities
     *            loaded entities
     * @param trackingChangesToken
     *            tracking changes token to restore and get next collection
     * @param total
     *            total count of entities
     * @param skip
     *            index where loaded entities starts from total count
     */
    public TrackingChangesCollection(final List<ODataType> entities, String trackingChangesToken, final Integer total, final Integer skip) {
        super(entities, total, skip);
        this.trackingChangesToken = trackingChangesToken;
    }

    public String getTrackingChangesToken() {
        return trackingChangesToken;
    }

    public void setTrackingChangesToken(String trackingChangesToken) {
        this.trackingChangesToken = trackingChangesToken;
    }

    /**
     * Builds a fresh list leaving out every DeltaEntity; elements are cast to T unchecked, so a
     * wrong T fails later at the caller.
     */
    public List<T> entitiesAsList() {
        List<T> resultList = new ArrayList<>();
        for (ODataType oDataType : this.asList()) {
            if (!(oDataType instanceof DeltaEntity)) resultList.add((T) oDataType);
        }
        return resultList;
    }

    /**
     * Each of these filters builds a new list on every call, in collection order.
     */
    public List<DeletedEntity> deletedEntitiesAsList() {
        List<DeletedEntity> resultList = new ArrayList<>();
        for (ODataType oDataType : this.asList()) {
            if (oDataType instanceof DeletedEntity) resultList.add((DeletedEntity)oDataType);
        }
        return resultList;
    }

    public List<AddedLink> addedLinksAsList() {
        List<AddedLink> resultList = new ArrayList<>();
        for (ODataType oDataType : this.asList()) {
            if (oDataType instanceof AddedLink) resultList.add((AddedLink)oDataType);
        }
        return resultList;
    }

    public List<DeletedLink> deletedLinksAsList() {
        List<DeletedLink> resultList = new ArrayList<>();
        for (ODataType oDataType : this.asList()) {
            if (oDataType instanceof DeletedLink) resultList.add((DeletedLink)oDataType);
        }
        return resultList;
    }

}
