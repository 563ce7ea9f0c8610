/*
 * Collects the parts of a recommendation through chained setters and turns them into an ongoing,
 * local-only notification in the recommendation category. Each setter stores one value and returns
 * the builder. build reads every stored value at once, so the context must be set before build is
 * called. build also downloads the image URL synchronously for the large icon, which blocks the
 * calling thread while the download runs.
 */
package com.draberix.youtv.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.draberix.youtv.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Recommendation builder
 */
public class RecommendationBuilder {
    private Context context;
    /**
     * Passed straight to setPriority. If it is never set it stays 0, the default notification
     * priority.
     */
    private int priority;
    private PendingIntent contentIntent;
    private String title;
    private String text;
    private String imageUrl;

    public RecommendationBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public RecommendationBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public RecommendationBuilder setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }

    public RecommendationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public RecommendationBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public RecommendationBuilder setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    /**
     * Download failures are caught inside loadBitmap. A missing or unreadable image therefore
     * gives a notification with a null large icon instead of an exception.
     */
    public Notification build() throws IOException {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(priority)
                .setLocalOnly(true)
                .setOngoing(true)
                .setColor(ContextCompat.getColor(context, R.color.primary))
                .setCategory("recommendation")
                .setLargeIcon(loadBitmap(imageUrl))
                .setSmallIcon(R.drawable.ic_push_white)
                .setContentIntent(contentIntent);
        // Building through the style calls the wrapped builder's build. No big picture bitmap is
        // set on the style, so only the large icon carries the image.
        return new NotificationCompat.BigPictureStyle(notificationBuilder).build();
    }

    /**
     * Opens the URL, decodes the whole stream into a bitmap and then closes it. A malformed URL or
     * a network error is printed and null is returned. decodeStream also returns null for data it
     * cannot decode.
     */
    private Bitmap loadBitmap(String src) {
        Bitmap image = null;
        try {
            URL url = new URL(src);
            URLConnection connection = url.openConnection();
            InputStream in = connection.getInputStream();
            Bitmap bmp= BitmapFactory.decodeStream(in);
            in.close();
            image = bmp;
        } catch (IOException e) {
            System.out.println(e);
        }

            return image;
    }
}
