/*
 * Handles three queued requests on its worker thread. LOAD reads a playlist file through a
 * PlaylistLoader and checks its age. EXPAND adds tracks from string-array resources to the current
 * playlist through a PlaylistExpander. SAVE writes the current playlist through a new
 * PlaylistLoader. The static currentPlaylist links them: a successful load or expand sets it, and
 * later expands and saves start from it. Each step records a PlaylistStatus in a field and in
 * SharedPreferences and ends in a local broadcast. CANCEL acts in onStartCommand on the main
 * thread, through the volatile fields that the worker polls.
 */
package com.valnetor.tariq.ramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists. Since this class is an
 * {@link android.app.IntentService} its work runs on a worker thread.
 * A freshly loaded playlist is passed to the {@link AudioService}.
 */
public class PlaylistManager extends IntentService {
    /**
     * Shared by every instance of this service: a load replaces it, a successful expand replaces
     * it, and the ACTION_EXPAND and ACTION_SAVE branches read it. It outlives the service because
     * it is static.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand runs on the main thread and onHandleIntent
     * runs on the worker thread. A cancel request has to be visible to the intent that is already
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each EXPAND and kept afterwards, so the LOAD branch's cancel check also sees an
     * expander cancelled earlier in the same service instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate. Every broadcast goes through it, so the broadcasts stay within the app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the stored status. The error and not-loaded broadcasts read it, and onDestroy
     * compares it with SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND branches check it.
     */
    private volatile boolean cancelled;

    /**
     * Actions and broadcast names both start with this prefix, while the extras use a different
     * one, so receivers must match the full strings.
     */
    public static final String PREFIX = "com.valnetor.tariq.ramadan.Audioplayer_1610395935_e5b44064a5.PlaylistManager.";

    /**
     * The key under which the status name is kept in this service's SharedPreferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * LOADED carries FILENAME and PLAYLIST_ID; NOT_LOADED carries STATUS and FILENAME; SAVED
     * carries FILENAME; EXPANDED carries PLAYLIST_ID; ERROR carries STATUS plus whichever of
     * FILENAME and PLAYLIST_ID is not null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * CANCEL is the only action acted on in onStartCommand; the other three run one after another
     * on the worker thread.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * The named file lives in the app's private files folder and is read and written through
     * openFileInput and openFileOutput.
     */
    public static final String EXTRA_FILENAME = "com.valnetor.tariq.ramadan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.valnetor.tariq.ramadan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.valnetor.tariq.ramadan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.valnetor.tariq.ramadan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valnetor.tariq.ramadan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valnetor.tariq.ramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valnetor.tariq.ramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valnetor.tariq.ramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or a negative value accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valnetor.tariq.ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that names this class, so startService delivers it here with the LOAD
        // action.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist. Without this extra, the
        // default used when handling the intent is one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Nothing here cancels the loader during a save, because savePlaylist reuses the loader
        // field to write the file. Only a loader or expander that is started or running is
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                (loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.STARTED ||
                loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
            // The track loop in load stops on this state and leaves it set.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.STARTED ||
                expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // Stops expand's loop and makes isFinished true for the EXPAND branch's check.
            expander.cancel();
        }
        // Runs after the cancel flags are in place. IntentService's onDestroy quits the worker
        // looper but does not interrupt the intent in progress.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands over queued intents one at a time, in order. A null intent is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before any file access, so isLoading answers true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an intent without the extra uses 86,400,000 ms, while intents from
                // createLoadIntent carry 0 and accept any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails with ERROR_LOADING. No filename extra is added to
                // the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast( filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns a
                // playlist only with FRESH.
                Playlist playlist = loadPlaylist(filename, maxAge);
                if (cancelled || (loader != null && loader.isFinished()) ||
                        (expander != null && expander.isFinished())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast( filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a load that reaches this point replaces the shared playlist; the
                        // status stays FRESH.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name carries the reason set by loadPlaylist, such as NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the rest of the request works from one playlist even
                // if setCurrentPlaylist runs meanwhile.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.playlistId;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlistId is still null here, so the error broadcast carries only STATUS.
                    sendErrorBroadcast( null, playlistId);
                    return;
                }
                // All four resource ids must be supplied. The default 0 is not a valid resource
                // id, so getStringArray would throw.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Used only for the optional save after expanding.
                String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename still passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(expandedFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlistExpanded = null;
                // Checked once before the work starts; a cancel that arrives later reaches the
                // expander instead.
                if (cancelled ){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast( null, playlistId);
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each request gets a new expander in the field, so a CANCEL from
                            // onStartCommand reaches the one now running.
                            this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                // Expand and build a playlist.
                                expander.name = playlist.name;
                                // The current playlist's own list, not a copy, so expand adds the
                                // new tracks to currentPlaylist's list directly, even if the
                                // request then ends cancelled.
                                expander.tracks = playlist.tracks;
                                expander.description = playlist.description;
                                expander.cover = playlist.cover;
                                playlistExpanded = expander
                                        .expand(filenames, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                }
                // True only if a cancel reached the expander during or after expand; the expanded
                // playlist is then neither published nor saved.
                if (expander != null && expander.isFinished()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast( null, playlistId);
                } else {
                    if (playlistExpanded != null) {
                        // EXPANDED is recorded first; an optional save then moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out,
                        // in the same order used for loads.
                        AudioService.updatePlaylist(playlistExpanded);
                        if (playlistExpanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this worker thread before the next queued intent, so a
                        // later SAVE or LOAD finds the file already written.
                        if (saveAfter) {
                            savePlaylist(playlistExpanded, expandedFilename);
                            // Save status and send success broadcast.
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast( null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here so that onDestroy leaves the loader alone even before savePlaylist
                // replaces it.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued, so a CANCEL takes
        // effect while an earlier intent is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets this flag. It stays set until the service instance
                // is destroyed.
                cancelled = true;
                // save does not check this state, so a save already in progress still writes its
                // file.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are still
                // queued; the onDestroy that follows repeats the cancels.
                stopSelf();
            }
        }
        // Always call super, even for a cancel. Super queues the intent for onHandleIntent and
        // tracks the start id.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader for each load, which onStartCommand and onDestroy can cancel through the
        // volatile field.
        loader = new Playlist.PlaylistLoader();
        long now = 0;
        if (loader != null) {
            try {
                // Taken before reading, so the age counts from the start of this load.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // Skipped when the load was cancelled: the status stays LOADING, null is returned,
                // and onHandleIntent reports CANCELLED_LOADING.
                if (!loader.isFinished() && loader.state != Playlist.PlaylistLoader.LoadState.FINISHED) {
                    // Example: with a max age of one day (86,400,000 ms), a playlist loaded 25
                    // hours earlier has an age of 90,000,000 ms and is reported STALE. A negative
                    // age, meaning the load time is later than now, also counts as stale.
                    long age = now - loader.loadedAt;
                    // loadedAt is the time that PlaylistLoader.save wrote into the file.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before the loaded broadcast goes out.
                    AudioService.playLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        // Reached after a cancel or an exception; the catch blocks have already set the status.
        return null;
    }

    /**
     * The status is stored in SharedPreferences so callers can query it without a service
     * instance. Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in saveStatus, or reads will never see the stored
        // status.
        SharedPreferences pref = context.getSharedPreferences(
                "com.valnetor.tariq.ramadan.Audioplayer_1610395935_e5b44064a5.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS)) {
            status = PlaylistStatus.valueOf( pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()) );
        }
        return status;
    }

    /**
     * Updates the field first, so a broadcast built straight afterwards carries the same status
     * that is stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * commit() writes synchronously, so a status read straight afterwards sees the new value. This
     * blocks only the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(
                "com.valnetor.tariq.ramadan.Audioplayer_1610395935_e5b44064a5.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (pref != null && (editor = pref.edit()) != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // ACTION_SAVE and expand-then-save both come through here, so both get the same
        // ERROR_SAVING broadcast, with the file name when there is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast( filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, which is why onDestroy leaves the loader alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // The file gets the current time as its stamp. For example, with a one-day max
                    // age, a LOAD within 24 hours of this save comes back FRESH.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch( IOException x) {
                    x.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast( filename, null);
                }
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before sending.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The shared playlist that EXPAND and SAVE start from; it is null until a load or expand
     * succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Answers from the stored status, so no running service instance is needed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well, since an expand may be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE works from, with no broadcast and no
     * status change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
