/*
 * Models one TV broadcast as read by Gson, with texts, channel, start and end times, series
 * numbering, rating and image lists. Besides getters, it builds three subtitle strings of growing
 * detail by joining whichever parts are present with ", ". It hands its image list to
 * BackgroundImage, so the image closest to a desired width can be picked. The nested Collection
 * wraps a list of broadcasts.
 */
package com.draberix.youtv.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.draberix.youtv.helpers.Identifiable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Broadcast extends BackgroundImage implements Identifiable, Serializable {
    private int id;
    private String title;
    private String subtitle;
    private String longText;
    private String shortText;
    private ArrayList<Image> image;
    private String channelName;
    private Date startsAt;
    private Date endsAt;
    private int seriesSeason;
    private int seriesNumber;
    private boolean recorded;
    /**
     * Gson reads this field from the "rating" key, and ratingCount below from "ratings_count".
     */
    @SerializedName("rating")
    private float ratingAverage;
    @SerializedName("ratings_count")
    private float ratingCount;
    private Genre genre;
    private boolean ad;
    /**
     * Boxed so an absent value stays null instead of zero; productionYear is boxed too, and
     * getLongSubtitle skips it when null.
     */
    private Integer fsk;
    private Integer productionYear;
    private int seriesId;
    private int duration;
    private String country;
    private ArrayList<String> qualities;

    /**
     * Kept apart from image; only hasImages reads it, while image selection uses the image field.
     */
    private ArrayList<Image[]> images;

    public Broadcast() {
    }

    /**
     * BroadcastDownload uses this to copy another broadcast; rating, genre, ad, fsk, production
     * year, duration, country, qualities and images are not copied and keep their defaults.
     */
    public Broadcast(int id, String title, String subtitle, String longText, String shortText, ArrayList<Image> image, String channelName, Date startsAt, Date endsAt, int seriesSeason, int seriesNumber, boolean recorded, int seriesId) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.longText = longText;
        this.shortText = shortText;
        this.image = image;
        this.channelName = channelName;
        this.startsAt = startsAt;
        this.endsAt = endsAt;
        this.seriesSeason = seriesSeason;
        this.seriesNumber = seriesNumber;
        this.recorded = recorded;
        this.seriesId = seriesId;
    }

    @Override
    public int getId() {
        return id;
    }

    public int getSeriesId() { return seriesId; }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Joins subtitle and start time, e.g. "Pilot, 20:15", or just "20:15" without a subtitle; both
     * null give an empty string.
     */
    public String getShortSubtitle() {
        ArrayList subtitleParts = new ArrayList<String>();
        if (subtitle != null) {
            subtitleParts.add(subtitle);
        }
        if (startsAt != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            subtitleParts.add(dateFormat.format(startsAt));
        }
        return TextUtils.join(", ", subtitleParts);
    }

    /**
     * Adds day and month before the time and always appends the channel name, e.g. "Pilot, dd.MM
     * 20:15, Channel".
     */
    public String getMediumSubtitle() {
        ArrayList subtitleParts = new ArrayList<String>();
        if (subtitle != null) {
            subtitleParts.add(subtitle);
        }
        if (startsAt != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
            subtitleParts.add(dateFormat.format(startsAt));
        }
        subtitleParts.add(channelName);

        return TextUtils.join(", ", subtitleParts);
    }

    public String getLongSubtitle() {
        ArrayList subtitleParts = new ArrayList<String>();
        if (subtitle != null) {
            subtitleParts.add(subtitle);
        }
        // Zero stands for an unknown number; season 2 and episode 5 give "S02 E05", and either
        // part alone is shown when only it is set.
        if (seriesSeason != 0 && seriesNumber != 0) {
            subtitleParts.add(String.format("S%02d E%02d", seriesSeason, seriesNumber));
        } else if (seriesSeason != 0) {
            subtitleParts.add(String.format("S%02d", seriesSeason));
        } else if (seriesNumber != 0) {
            subtitleParts.add(String.format("E%02d", seriesNumber));
        }
        if (startsAt != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
            subtitleParts.add(dateFormat.format(startsAt));
        }
        // A year and country DE give "<year> (DE)", no year gives " (DE)" with a leading space,
        // and the part is dropped only when both are absent.
        String productionData = "";
        if (productionYear != null) {
            productionData += productionYear;
        }
        if (country != null) {
            productionData += " (" + country + ")";
        }
        if (!TextUtils.isEmpty(productionData)) {
            subtitleParts.add(productionData);
        }
        subtitleParts.add(channelName);

        // Duration is in minutes and shown only when positive, e.g. the line ends with "Channel,
        // 45 min".
        if (duration > 0) {
            subtitleParts.add(duration + " min");
        }
        return TextUtils.join(", ", subtitleParts);
    }

    /**
     * Whole days between now and the start, in either direction and rounded up; a start 30 hours
     * ago gives 1.25 days and so returns 2. startsAt must be set.
     */
    public int getRequiredHistoryDays() {
        long diff = Math.abs(new Date().getTime() - startsAt.getTime());
        double daysDiffExact = diff / (1000.0 * 60 * 60 * 24);
        return (int) Math.ceil(daysDiffExact);
    }

    public String getLongText() {
        // Falls back to the short text when no long text is present.
        return longText != null ? longText : shortText;
    }

    public String getShortText() {
        return shortText;
    }

    public ArrayList<Image> getImage() {
        return image;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getSeriesSeason() {
        return seriesSeason;
    }

    public int getSeriesNumber() {
        return seriesNumber;
    }

    public boolean isInFuture() {
        // True only when the start lies strictly after the current moment.
        return getStartsAt().getTime() > Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")).getTime().getTime();
    }

    public Date getStartsAt() {
        return startsAt;
    }

    public Date getEndsAt() {
        return endsAt;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public Rating getRating() {
        // Builds a new Rating on each call from the average and count read from JSON.
        return new Rating(ratingAverage, ratingCount);
    }

    public Genre getGenre() {
        return genre;
    }

    public boolean supportsAd() {
        return ad;
    }

    public Integer getFsk() {
        return fsk;
    }

    public ArrayList<String> getQualities() {
        return qualities;
    }

    public boolean hasImages() {
        return images != null && images.size() > 0;
    }

    @Override
    List<Image> getImageList() {
        return image;
    }

    public static class Collection {
        private ArrayList<Broadcast> broadcasts;

        public ArrayList<Broadcast> getBroadcasts() {
            return broadcasts;
        }
    }
}
