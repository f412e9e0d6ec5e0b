/*
 * Wraps an ExoPlayer DefaultDrmSessionManager: lifecycle, player and crypto-type calls go straight
 * to it, while every session acquisition swaps the caller's event dispatcher for a wrapping one.
 * The Builder fills the delegate's builder with key request parameters, scheme provider and
 * multi-session flag, and keeps the app's handler and listener. setContent looks the content up in
 * LicenseDatabase, and build puts the delegate into MODE_PLAYBACK with the stored key set id when
 * one was found. Wrapping dispatchers are cached per caller dispatcher in a weak, synchronized map
 * and shared by every session acquired with that dispatcher.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.source.MediaSource;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * ExoPlayer's DefaultDrmSessionManager set up for one content: streaming, or offline playback
 * from the stored key set when the license database holds a license for the content. The session
 * events reach the app's WelmelixEventListener on its event handler.
 */
public class WelmelixDrmSessionManager implements DrmSessionManager {
    /**
     * The delegate that every DrmSessionManager call ends in; the Builder fixes its mode before
     * this wrapper is made.
     */
    private final DefaultDrmSessionManager manager;
    /**
     * Handler the app listener's callbacks are posted to; when null, newDispatcher falls back to a
     * main-looper Handler.
     */
    @Nullable
    private final Handler eventHandler;
    /**
     * When null, the wrapping dispatchers carry only the forwarder, so the app gets no callbacks.
     */
    @Nullable
    private final WelmelixEventListener eventListener;
    /** The wrapping dispatcher of each caller's dispatcher, so that a session hears each caller once. */
    private final Map<DrmSessionEventListener.EventDispatcher, DrmSessionEventListener.EventDispatcher> dispatchers =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Private, so instances come only from Builder.build, which has already set the delegate's
     * mode.
     */
    private WelmelixDrmSessionManager(DefaultDrmSessionManager manager, @Nullable Handler eventHandler,
            @Nullable WelmelixEventListener eventListener) {
        this.manager = manager;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /**
     * Settings may be given in any order before build, which reads them all at once; build passes
     * the callback that carries key requests to the delegate.
     */
    public static final class Builder {
        private final DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
        /**
         * Key set id of the stored license, or null for streaming; only setContent sets it.
         */
        @Nullable
        private byte[] offlineKeySetId;
        @Nullable
        private Handler eventHandler;
        @Nullable
        private WelmelixEventListener eventListener;

        public Builder setKeyRequestProperties(Map<String, String> keyRequestProperties) {
            // A null map is replaced by an empty HashMap, so the delegate builder always gets a
            // map.
            builder.setKeyRequestParameters(keyRequestProperties == null ? new HashMap<>() : keyRequestProperties);
            return this;
        }

        /** Plays offline when the license database holds a license for the cid and site. */
        public Builder setContent(Context context, String siteId, String cid, Uri uri) {
            // The database is opened for this one lookup and closed in the finally block, even
            // when findLicense throws.
            LicenseDatabase database = new LicenseDatabase(context);
            try {
                LicenseRecord record = database.findLicense(cid, siteId);
                // A later call overwrites the id, and a miss resets it to null, so the manager
                // goes back to streaming.
                offlineKeySetId = record == null ? null : record.getKeySetId();
            } finally {
                database.close();
            }
            return this;
        }

        public Builder setEventHandler(@Nullable Handler eventHandler) {
            this.eventHandler = eventHandler;
            return this;
        }

        public Builder setEventListener(@Nullable WelmelixEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        public Builder setMultiSession(boolean multiSession) {
            builder.setMultiSession(multiSession);
            return this;
        }

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider provider) {
            builder.setUuidAndExoMediaDrmProvider(uuid, provider);
            return this;
        }

        /**
         * With a stored key set id, MODE_PLAYBACK makes the delegate restore the offline keys
         * instead of requesting a new license; without one the delegate keeps its default mode.
         */
        public WelmelixDrmSessionManager build(MediaDrmCallback callback) {
            DefaultDrmSessionManager manager = builder.build(callback);
            if (offlineKeySetId != null) {
                manager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, offlineKeySetId);
            }
            return new WelmelixDrmSessionManager(manager, eventHandler, eventListener);
        }
    }

    /**
     * Lifecycle calls pass straight through; the delegate keeps its own count of prepare and
     * release calls.
     */
    @Override
    public void prepare() {
        manager.prepare();
    }

    @Override
    public void release() {
        manager.release();
    }

    @Override
    public void setPlayer(Looper playbackLooper, PlayerId playerId) {
        manager.setPlayer(playbackLooper, playerId);
    }

    /**
     * Sessions get the wrapping dispatcher, so preacquired sessions report to the app listener
     * too.
     */
    @Override
    public DrmSessionReference preacquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher,
            Format format) {
        return manager.preacquireSession(dispatcherFor(eventDispatcher), format);
    }

    @Nullable
    @Override
    public DrmSession acquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        return manager.acquireSession(dispatcherFor(eventDispatcher), format);
    }

    @Override
    public int getCryptoType(Format format) {
        return manager.getCryptoType(format);
    }

    /**
     * A dispatcher that tells the app's listener and then the caller's own dispatcher; the same one
     * for the same caller's dispatcher.
     */
    private DrmSessionEventListener.EventDispatcher dispatcherFor(
            @Nullable DrmSessionEventListener.EventDispatcher callerDispatcher) {
        // computeIfAbsent on the synchronized map runs under its lock, so concurrent calls with
        // one dispatcher build one wrapper; a null caller dispatcher is a valid WeakHashMap key
        // and maps to a wrapper holding only the app listener.
        return dispatchers.computeIfAbsent(callerDispatcher, this::newDispatcher);
    }

    private DrmSessionEventListener.EventDispatcher newDispatcher(
            @Nullable DrmSessionEventListener.EventDispatcher callerDispatcher) {
        DrmSessionEventListener.EventDispatcher dispatcher = new DrmSessionEventListener.EventDispatcher();
        if (eventListener != null) {
            // Without an app handler, the app listener is called on the main thread.
            Handler handler = eventHandler != null ? eventHandler : new Handler(Looper.getMainLooper());
            dispatcher.addEventListener(handler, new AppListener(eventListener));
        }
        if (callerDispatcher != null) {
            // The forwarder always runs on the main looper; it re-dispatches through the caller's
            // dispatcher, which posts to that dispatcher's own handlers.
            dispatcher.addEventListener(new Handler(Looper.getMainLooper()), new Forwarder(callerDispatcher));
        }
        return dispatcher;
    }

    /**
     * Drops the window index and period id, and leaves session-acquired and released events to the
     * interface's defaults, since WelmelixEventListener has no methods for them.
     */
    private static final class AppListener implements DrmSessionEventListener {
        private final WelmelixEventListener listener;

        AppListener(WelmelixEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDrmKeysLoaded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            listener.onDrmKeysLoaded();
        }

        @Override
        public void onDrmKeysRestored(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            listener.onDrmKeysRestored();
        }

        @Override
        public void onDrmKeysRemoved(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            listener.onDrmKeysRemoved();
        }

        @Override
        public void onDrmSessionManagerError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                Exception error) {
            listener.onDrmSessionManagerError(error);
        }
    }

    /** Holds the caller's dispatcher weakly, so that the wrapper doesn't keep its map entry alive. */
    private static final class Forwarder implements DrmSessionEventListener {
        private final WeakReference<DrmSessionEventListener.EventDispatcher> targetReference;

        Forwarder(DrmSessionEventListener.EventDispatcher target) {
            this.targetReference = new WeakReference<>(target);
        }

        /**
         * Once the caller's dispatcher has been collected, events are dropped without notice.
         */
        private void forward(Consumer<DrmSessionEventListener.EventDispatcher> event) {
            DrmSessionEventListener.EventDispatcher target = targetReference.get();
            if (target != null) {
                event.accept(target);
            }
        }

        @Override
        public void onDrmSessionAcquired(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, int state) {
            // The window index and period id are not passed on: the caller's dispatcher applies
            // its own.
            forward(target -> target.drmSessionAcquired(state));
        }

        @Override
        public void onDrmKeysLoaded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            forward(DrmSessionEventListener.EventDispatcher::drmKeysLoaded);
        }

        @Override
        public void onDrmKeysRestored(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            forward(DrmSessionEventListener.EventDispatcher::drmKeysRestored);
        }

        @Override
        public void onDrmKeysRemoved(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            forward(DrmSessionEventListener.EventDispatcher::drmKeysRemoved);
        }

        @Override
        public void onDrmSessionManagerError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                Exception error) {
            forward(target -> target.drmSessionManagerError(error));
        }

        @Override
        public void onDrmSessionReleased(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            forward(DrmSessionEventListener.EventDispatcher::drmSessionReleased);
        }
    }
}
