/*
 * Connects Robolectric's media session shadows the way the system service would: the shadows of
 * MediaSession, MediaController, its TransportControls and MediaSessionManager share two static
 * maps keyed by session token. A session enters SESSIONS when its callback is set, and a
 * controller enters CONTROLLERS when it is built. Commands then run from Controls or Manager
 * through SESSIONS to Session.call, and published state runs from Session through publish to every
 * controller of that token. Every callback and change notice is posted to the main looper, so
 * nothing reaches the app until the test idles that looper.
 */
package com.draberix.youtv.ui;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The system's media session service, which Robolectric leaves out (its sessions and controllers
 * don't reach each other): transport controls and a window's media keys reach the session's
 * callback, and what a session publishes reaches its controllers, later on the main looper.
 */
public final class MediaSessionHost {
    /**
     * Keyed by token identity rather than equals, so a lookup finds a session only through the
     * very Token object its controllers were built with; entries are added in setCallback, so a
     * session whose callback was never set is never found.
     */
    private static final Map<MediaSession.Token, Session> SESSIONS = new IdentityHashMap<>();
    /**
     * Every controller built for a token, in build order; publish walks this list.
     */
    private static final Map<MediaSession.Token, List<MediaController>> CONTROLLERS = new IdentityHashMap<>();

    private MediaSessionHost() {
    }

    /** A session: keeps its callback and hands on what it publishes. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;
        /**
         * Null until setCallback runs; call drops commands while it is null.
         */
        private MediaSession.Callback callback;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            // Registers the session each time setCallback runs; a later call for the same token
            // overwrites the entry with this same shadow.
            SESSIONS.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            // Each controller's shadow state changes at once, so getPlaybackState reads the new
            // state immediately, while its listeners hear of it only when the main looper runs the
            // posted notice.
            publish(controller -> {
                controller.setPlaybackState(state);
                post(() -> controller.executeOnPlaybackStateChanged(state));
            });
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            publish(controller -> {
                controller.setMetadata(metadata);
                post(() -> controller.executeOnMetadataChanged(metadata));
            });
        }

        private void publish(Consumer<ShadowMediaController> action) {
            // A token with no controllers yields an empty list, so a state published before any
            // controller exists does nothing and is not replayed later.
            for (MediaController c : CONTROLLERS.getOrDefault(session.getSessionToken(), new ArrayList<>())) {
                action.accept(Shadow.extract(c));
            }
        }

        void call(Consumer<MediaSession.Callback> action) {
            // Posting keeps the callback off the caller's stack: a transport command or media key
            // returns before the app reacts.
            if (callback != null) {
                post(() -> action.accept(callback));
            }
        }
    }

    /** A controller: known to the host by its session's token. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(android.content.Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            CONTROLLERS.computeIfAbsent(token, t -> new ArrayList<>()).add(controller);
        }
    }

    /** A controller's transport controls: each command reaches the session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls controls;

        private void call(Consumer<MediaSession.Callback> action) {
            // TransportControls is an inner class of MediaController, and its outer-instance field
            // holds the controller whose token names the session.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            Session session = SESSIONS.get(controller.getSessionToken());
            // A controller whose session never set a callback has no entry here, and the command
            // is dropped.
            if (session != null) {
                session.call(action);
            }
        }

        @Implementation
        protected void play() {
            call(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            call(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void skipToNext() {
            call(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            call(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void seekTo(long position) {
            call(callback -> callback.onSeekTo(position));
        }
    }

    /** The manager: a window's media key goes to the session of the window's controller. */
    @Implements(MediaSessionManager.class)
    public static class Manager extends ShadowMediaSessionManager {
        @Implementation
        protected boolean dispatchMediaKeyEventToSessionAsSystemService(KeyEvent event, MediaSession.Token token) {
            Session session = SESSIONS.get(token);
            // False tells the dispatcher that no session took the key.
            if (session == null) {
                return false;
            }
            // Wraps the key in an ACTION_MEDIA_BUTTON intent under EXTRA_KEY_EVENT, the form that
            // onMediaButtonEvent reads.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event);
            session.call(callback -> callback.onMediaButtonEvent(intent));
            // True as soon as a session is found, even when its callback is still null and the key
            // goes nowhere.
            return true;
        }
    }

    private static void post(Runnable runnable) {
        // A fresh Handler for each post; the runnable runs only when the main looper processes it,
        // which here happens when the test idles that looper.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
