/*
 * Fills the Leanback details description with a broadcast's title, a two-line subtitle and its
 * long text. The subtitle's first line comes from buildDescription, which gathers genre and a
 * recording status sentence. Below Android O it also adds inline feature icons and rating stars,
 * and joinNonEmpty joins the parts with three spaces. The second line is the long subtitle. Icons
 * are ImageSpans sized to the subtitle's line height so they sit inside the text.
 * recordingStatusText picks a message from the recording's status and its dates relative to now.
 */
package com.draberix.youtv.presenters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.draberix.youtv.R;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.Rating;
import com.draberix.youtv.models.Recording;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static android.text.TextUtils.concat;

public class BroadcastDetailsPresenter extends AbstractDetailsDescriptionPresenter {
    private static final CharSequence separator = "   ";

    @Override
    protected void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder vh, Object itemData) {
        Broadcast broadcast = (Broadcast) itemData;
        // Only a Recording item carries status. A plain broadcast gets null and is treated as not
        // programmed.
        Recording recording = itemData instanceof Recording ? (Recording) itemData : null;

        vh.getTitle().setText(broadcast.getTitle());

        final Context context = vh.getSubtitle().getContext();

        // Clears any transformation from the subtitle's style, so the built text is shown as is.
        vh.getSubtitle().setTransformationMethod(null);
        vh.getSubtitle().setMaxLines(2);
        // SPANNABLE keeps the ImageSpans and StyleSpans that concat carries over.
        vh.getSubtitle().setText(concat(buildDescription(context, broadcast, recording, vh.getSubtitle().getLineHeight()), "\n", broadcast.getLongSubtitle()), TextView.BufferType.SPANNABLE);

        vh.getBody().setText(broadcast.getLongText());
    }

    private CharSequence buildDescription(Context context, Broadcast broadcast, Recording recording, int lineHeight) {
        ArrayList<CharSequence> components = new ArrayList<>();

        CharSequence genre = genreName(broadcast);

        if (genre != null) {
            components.add(genre);
        }

        CharSequence recordingStatus = recordingStatusText(context, broadcast, recording);

        if (recordingStatus != null) {
            components.add(recordingStatus);
        }

        // On Android O and later only genre and status are shown; badges and stars are left out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CharSequence featureBadges = featureBadges(context, broadcast, lineHeight);

            if (featureBadges != null) {
                components.add(featureBadges);
            }

            CharSequence ratingStars = ratingStars(context, broadcast.getRating(), lineHeight);

            if (ratingStars != null) {
                components.add(ratingStars);
            }
        }

        return joinNonEmpty(separator, components);
    }

    private CharSequence recordingStatusText(Context context, Broadcast broadcast, Recording recording) {
        String recordingStatusText;

        // A future broadcast without a recording gets an empty status. joinNonEmpty skips it
        // unless it is the first component.
        if (broadcast.isInFuture() && recording == null) {
            recordingStatusText = "";
        } else if (recording != null && (recording.getStatus() == Recording.Status.FAILED || recording.getStatus() == Recording.Status.QUEUED)) {
            if (recording.getStatus() == Recording.Status.FAILED) {
                recordingStatusText = context.getString(R.string.broadcast_details_recording_info_programmed_failure);
            } else if (broadcast.isInFuture()) {
                // The relative span is lowercased at its first letter so it fits mid-sentence, for
                // example "In 3 hours" becomes "in 3 hours".
                CharSequence startsIn = decapitalize(DateUtils.getRelativeTimeSpanString(recording.getStartsAt().getTime()).toString());
                recordingStatusText = String.format(context.getString(R.string.broadcast_details_recording_info_programmed_starts), startsIn);
            } else if (broadcast.getEndsAt().before(new Date())) {
                recordingStatusText = context.getString(R.string.broadcast_details_recording_info_programmed_preparing);
            } else {
                CharSequence stopsIn = decapitalize(DateUtils.getRelativeTimeSpanString(recording.getEndsAt().getTime()).toString());
                recordingStatusText = String.format(context.getString(R.string.broadcast_details_recording_info_programmed_running), stopsIn);
            }
        } else if (recording != null && recording.isRecorded()) {
            // A recorded item whose viewableTo date has passed gets the watch-soon text instead of
            // a date.
            if (recording.getViewableTo().before(new Date())) {
                recordingStatusText = context.getString(R.string.broadcast_details_recording_info_watch_soon);
            } else {
                // The 14-day cutoff: viewable until within 14 days gives a decapitalized relative
                // time in the watch text. Anything later uses the watch-date text with the span
                // unchanged.
                Calendar closeFuture = Calendar.getInstance();
                closeFuture.setTime(new Date());
                closeFuture.add(Calendar.DAY_OF_MONTH, 14);

                if (recording.getViewableTo().before(closeFuture.getTime())) {
                    CharSequence viewableTo = decapitalize(DateUtils.getRelativeTimeSpanString(recording.getViewableTo().getTime()).toString());
                    recordingStatusText = String.format(context.getString(R.string.broadcast_details_recording_info_watch), viewableTo);
                } else {
                    String viewableTo = DateUtils.getRelativeTimeSpanString(recording.getViewableTo().getTime()).toString();
                    recordingStatusText = String.format(context.getString(R.string.broadcast_details_recording_info_watch_date), viewableTo);
                }
            }
        } else {
            // Every other case, including a past plain broadcast, reports that it already aired.
            recordingStatusText = context.getString(R.string.broadcast_details_recording_info_already_aired);
        }
        return recordingStatusText;
    }

    private CharSequence genreName(Broadcast broadcast) {
        return broadcast.getGenre() == null ? null : broadcast.getGenre().getName();
    }

    private CharSequence ratingStars(Context context, Rating rating, int lineHeight) {
        // No ratings gives no stars at all, not five empty ones.
        if (rating.getCount() == 0) {
            return null;
        }

        CharSequence stars = "";

        // Average doubled and rounded gives half-star units. For example, 3.7 becomes 7.4, then 7:
        // three full stars, one half and one empty. Five slots are always drawn.
        int halfStarCount = Math.round(rating.getAverage() * 2.0f);

        // The three drawables are shared by every span built below.
        Drawable star = ContextCompat.getDrawable(context, R.drawable.ic_star_border_white_24dp);
        star.setBounds(0, 0, lineHeight, lineHeight);
        Drawable halfStar = ContextCompat.getDrawable(context, R.drawable.ic_star_half_white_24dp);
        halfStar.setBounds(0, 0, lineHeight, lineHeight);
        Drawable fullStar = ContextCompat.getDrawable(context, R.drawable.ic_star_white_24dp);
        fullStar.setBounds(0, 0, lineHeight, lineHeight);

        for (int i = 0; i < 5; i++) {
            // Each star is a one-space string whose character is replaced by the icon. A plain
            // space precedes each star.
            SpannableString imageString = new SpannableString(" ");

            if (halfStarCount >= 2) {
                imageString.setSpan(new ImageSpan(fullStar), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                halfStarCount -= 2;
            } else if (halfStarCount >= 1) {
                imageString.setSpan(new ImageSpan(halfStar), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                halfStarCount -= 1;
            } else {
                imageString.setSpan(new ImageSpan(star), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            stars = concat(stars, " ", imageString);
        }

        return stars;
    }

    private CharSequence featureBadges(Context context, Broadcast broadcast, int lineHeight) {
        ArrayList<CharSequence> features = new ArrayList<>();

        // Audio description is shown as an icon followed by its label.
        if (broadcast.supportsAd()) {
            Drawable audio = ContextCompat.getDrawable(context, R.drawable.ic_hearing_white_24dp);
            audio.setBounds(0, 0, lineHeight, lineHeight);
            SpannableString audioString = new SpannableString(" ");
            audioString.setSpan(new ImageSpan(audio), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            features.add(concat(audioString, " ", context.getString(R.string.broadcast_details_info_ad)));
        }

        // FSK is shown only when set and positive, for example 12 gives bold "FSK 12".
        if (broadcast.getFsk() != null && broadcast.getFsk() > 0) {
            String fmtString = "FSK " + broadcast.getFsk().toString();
            Spannable fsk = new SpannableString(fmtString);
            fsk.setSpan(new StyleSpan(Typeface.BOLD), 0, fsk.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            features.add(fsk);
        }

        // The HD icon appears when the qualities contain "hd".
        if (broadcast.getQualities() != null && broadcast.getQualities().contains("hd")) {
            Drawable hd = ContextCompat.getDrawable(context, R.drawable.ic_hd_white_24dp);
            hd.setBounds(0, 0, lineHeight, lineHeight);
            SpannableString hdString = new SpannableString(" ");
            hdString.setSpan(new ImageSpan(hd), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            features.add(hdString);
        }

        // Null when no feature applies, which buildDescription skips.
        return joinNonEmpty(", ", features);
    }

    private static CharSequence decapitalize(String input) {
        // An empty or one-character string is lowercased whole. Longer input only lowers its first
        // character.
        if (input.length() <= 1) {
            return input.toLowerCase();
        }

        return input.substring(0, 1).toLowerCase() + input.substring(1);
    }

    /**
     * Returns null for an empty list. The first component is kept as it is, and later null or
     * empty ones are skipped. It removes that first element from the caller's list. Example:
     * "Drama", "", "FSK 12" gives "Drama   FSK 12".
     */
    private static CharSequence joinNonEmpty(CharSequence separator, ArrayList<CharSequence> components) {
        CharSequence result = null;
        if (components.size() != 0) {
            result = components.remove(0);

            for (CharSequence component : components) {
                if (component != null && !component.equals("")) {
                    result = concat(result, separator, component);
                }
            }
        }
        return result;
    }
}
