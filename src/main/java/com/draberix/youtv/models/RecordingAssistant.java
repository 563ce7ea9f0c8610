/*
 * Settings for a recording assistant: id, uid, type, flags for reruns, enabled, notifications and
 * archive, an hour window and channel ids. It meets Identifiable through getId and is
 * Serializable. Root wraps a single assistant together with an optional message, and Collection
 * wraps a list of assistants.
 */
package com.draberix.youtv.models;

import com.google.gson.annotations.SerializedName;
import com.draberix.youtv.helpers.Identifiable;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordingAssistant implements Identifiable, Serializable
{
    private int id;
    private String uid;
    private String type;
    private boolean reruns;
    private boolean enabled;
    /**
     * Read from the JSON key "notifications_enabled".
     */
    @SerializedName("notifications_enabled")
    private boolean notifications;
    private boolean archive;
    private int fromHour;
    private int toHour;
    private String[] channelIds;

    /**
     * Sets only id, uid and type; every other field keeps its Java default of false, 0 or null.
     */
    public RecordingAssistant(int id, String uid, String type)
    {
        this.id = id;
        this.uid = uid;
        this.type = type;
    }
    
    @Override
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * A missing uid comes back as the string "-1", so callers always get a non-null value.
     */
    public String getUid()
    {
        return uid == null ? String.valueOf(-1) : uid;
    }
    
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public boolean isReruns()
    {
        return reruns;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isNotifications()
    {
        return notifications;
    }

    public boolean isArchive()
    {
        return archive;
    }

    public int getFromHour()
    {
        return fromHour;
    }
    
    public int getToHour()
    {
        return toHour;
    }

    public String[] getChannelIds()
    {
        return channelIds;
    }
    
    public static class Root
    {
        /**
         * Optional metadata next to the assistant, holding only a message.
         */
        private class Meta
        {
            private String message;

            public String getMessage()
            {
                return message;
            }
        }

        private RecordingAssistant recordingAssistant;
        private Meta meta;

        public RecordingAssistant getAssistant()
        {
            return recordingAssistant;
        }

        /**
         * Null when there is no meta block or it carries no message; otherwise that message.
         */
        public String getMessage()
        {
            return meta != null && meta.getMessage() != null ? meta.getMessage() : null;
        }
    }

    public static class Collection
    {
        private ArrayList<RecordingAssistant> recordingAssistants;

        public ArrayList<RecordingAssistant> getRecordingAssistants()
        {
            return recordingAssistants;
        }
    }
}
