/*
 * Identifies one of three kinds of recording source: the recent-recordings list, a numbered
 * collection or a filter named by a string. Each factory sets the type and fills only the field
 * that type uses, and the getters refuse to read a field that does not belong to the current type.
 */
package com.draberix.youtv.models;

public class CollectionId
{
    private Type type;
    private int collectionId;
    private String filterId;

    public enum Type
    {
        RECENT_RECORDINGS,
        COLLECTION,
        FILTER
    }

    /**
     * Private so that only the factories build instances; the slot the type does not use holds -1
     * or null.
     */
    private CollectionId(Type type, int collectionId, String filterId)
    {
        this.type = type;
        this.collectionId = collectionId;
        this.filterId = filterId;
    }

    public static CollectionId recentRecordingsCollectionId()
    {
        return new CollectionId(Type.RECENT_RECORDINGS, -1, null);
    }

    public static CollectionId create(int collectionId)
    {
        return new CollectionId(Type.COLLECTION, collectionId, null);
    }

    public static CollectionId createFilterId(String filterId)
    {
        return new CollectionId(Type.FILTER, -1, filterId);
    }

    public Type getType()
    {
        return type;
    }

    public int getCollectionId()
    {
        if (type != Type.COLLECTION)
        {
            throw new IllegalStateException("Getting collection id is not allowed unless it's a collection");
        }
        return collectionId;
    }

    public String getFilterId()
    {
        if (type != Type.FILTER)
        {
            throw new IllegalStateException("Getting filter id is not allowed unless it's a filter");
        }
        return filterId;
    }

    /**
     * For COLLECTION, id 42 gives "42"; for FILTER it gives the filter string; for
     * RECENT_RECORDINGS the call reaches getFilterId and throws IllegalStateException.
     */
    public String getCollectionOrFilterId()
    {
        return type == Type.COLLECTION ? Integer.toString(getCollectionId()) : getFilterId();
    }
}
