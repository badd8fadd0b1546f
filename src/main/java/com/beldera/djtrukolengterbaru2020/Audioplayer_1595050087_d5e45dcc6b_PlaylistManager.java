/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Every step records its progress
 * through setStatus, which updates a volatile field and mirrors it to shared preferences so the
 * static helpers can read it without a service instance. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which expand and save requests then read, so a load or
 * setCurrentPlaylist must come first or those requests report an error. Cancel requests are
 * intercepted in onStartCommand on the main thread, where they flag the live store or builder and
 * stop the service.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595050087_d5e45dcc6b_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true; nothing resets it.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent status; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before those broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy flag it as cancelled from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Created only by expand requests and not cleared afterwards, so later load requests also
     * consult it in their cancellation check.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Assigned in onCreate, before any intent is handled; every broadcast path depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; expand and save requests read it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1595050087_d5e45dcc6b_PlaylistManager() {
        super("Audioplayer_1595050087_d5e45dcc6b_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so any stored playlist is
     * accepted; intents that omit this extra get a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.class);
        intent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, so a store that is writing a file is not flagged as
        // cancelled when the service is torn down.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isQueued())) {
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isQueued())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null filename is passed to broadcastError, which then leaves the filename
                // extra out.
                if ((filename == null) || "".equals(filename))  {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, so a cancelled request
                    // reports CANCELLED_LOADING even if a playlist was produced.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            newIntent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_FILENAME, filename);
                            newIntent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the store reported failure without
                        // throwing.
                        Intent newIntent = new Intent();
                        newIntent.setAction(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_STATUS, status.name());
                        newIntent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            } else if (Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    // Captured before expanding, so error broadcasts can name the playlist that
                    // was being expanded.
                    String currentPlaylistId = currentPlaylist.id;
                    // Each id defaults to 0 when absent; all four must name string-array resources
                    // for the lookups below to succeed.
                    int filesResId = intent.getIntExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_FILENAME);
                    // A null filename still passes this check, because "".equals(null) is false.
                    // With the flag set, savePlaylist then rejects it with ERROR_SAVING and an
                    // error broadcast.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resource lookup, so a cancel that arrived earlier skips
                    // the building work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the current id and title and copies the
                            // remaining metadata. The tracks come from the four resource arrays
                            // passed to addTracks.
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] urls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                                playlistBuilder.author = currentPlaylist.author;
                                playlistBuilder.category = currentPlaylist.category;
                                playlist = playlistBuilder.addTracks(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation of the builder from the main thread takes priority over a
                    // playlist that was built anyway.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which becomes current just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before the broadcast, matching the
                            // ordering in the load path.
                            Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.currentPlaylist = playlist;
                            newIntent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        // Runs after the expanded broadcast and moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. savePlaylist sets SAVING again, or
                // ERROR_SAVING when there is no playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.ACTION_CANCEL.equals(action)) {}
        }
    }

    /**
     * Uses a new store for each call and returns null on cancellation, failure, staleness or an
     * I/O exception, setting the matching status. The caller tells cancellation apart by checking
     * the store afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long timestamp;
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // Taken before the load, so age is measured from the start of the request.
                timestamp = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // Returns without changing status, which stays LOADING; the caller's
                    // cancellation check handles the cancelled case.
                    return playlist;
                } else {
                    // With the one-day default of 86,400,000 ms, a file stamped 25 hours earlier
                    // gives an age of 90,000,000 and is STALE. A stamp in the future gives a
                    // negative age and is also STALE.
                    long age = timestamp - playlistStore.timestamp;
                    // a non-positive maximum age disables the staleness check
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist before the caller makes
                        // it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a new store and broadcasts either PLAYLIST_SAVED or an error carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any store left from a load. Because status is SAVING, onDestroy leaves this
            // store alone, though a cancel in onStartCommand still flags it.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Sends the current status name, so callers set the status first. The filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Reads the persisted status, so it works from any context without a running service. It
     * returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so the value is
     * stored by the time the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.PREFS_STATUS, status);
    }

    private void saveStatusToPrefs(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(name, value.name());
                edit.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here, so during an expand isLoading, isSaving and isExpanding
     * all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers supply the playlist that later expand or save requests use, without going
     * through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, whether or not the expand was asked to save afterwards.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread before the intent is queued, so it can interrupt work already in
     * progress on the worker. The cancel intent is still handed to super, which queues it, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancellation is handled here because queued intents only reach onHandleIntent one at a time
        if ((intent != null) && Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Requests a stop; the loops in the store and builder see their cancelled state, and
            // onHandleIntent checks the cancelled flag.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Matches the prefix of the action and broadcast names and the preferences name, but not the
     * extra keys, which use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager" + ".";
    }

    private static final String ACTION_CANCEL = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager" + ".action.CANCEL";
    private static final String ACTION_EXPAND = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager" + ".action.EXPAND";
    private static final String ACTION_LOAD = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager" + ".action.LOAD";
    private static final String ACTION_SAVE = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager" + ".action.SAVE";
    private static final String BROADCAST_ERROR = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager" + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys are built from a different prefix than the actions, so both sides must use these
     * constants rather than getPrefix.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beldera.djtrukolengterbaru2020" + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.beldera.djtrukolengterbaru2020" + ".PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.beldera.djtrukolengterbaru2020" + ".PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.beldera.djtrukolengterbaru2020" + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.beldera.djtrukolengterbaru2020" + ".PlaylistManager" + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beldera.djtrukolengterbaru2020" + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.beldera.djtrukolengterbaru2020" + ".PlaylistManager" + ".extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.beldera.djtrukolengterbaru2020" + ".PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.beldera.djtrukolengterbaru2020" + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Names the preferences file shared by setStatus and readStatus; its only key is PREFS_STATUS.
     */
    private static final String PREFS_NAME = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d5e45dcc6b" + ".PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
}
