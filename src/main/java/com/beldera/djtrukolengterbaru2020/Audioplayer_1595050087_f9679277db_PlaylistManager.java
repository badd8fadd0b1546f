/*
 * Runs playlist work on a background worker: it loads a playlist from a file, expands the cached
 * playlist into a full track list built from resource string arrays, and saves the cached
 * playlist, reporting each outcome as a local broadcast. Every request passes through
 * onHandleIntent, which dispatches on the intent action; a loaded or expanded playlist is stored
 * in the static cachedPlaylist, and a later save or expand request reads it from there. Status
 * changes all go through setStatus, which keeps the in-memory field and a private
 * SharedPreferences entry in step, so readStatus and the isXxx helpers can report progress to
 * other components. A cancel request is handled in onStartCommand, which flags the running store
 * or builder and stops the service.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595050087_f9679277db_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and outlives the service; LOAD and EXPAND fill it, and EXPAND and
	 * SAVE read it as their input.
	 */
	private static Playlist cachedPlaylist = null;
	private static final String ACTION_LOAD   = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_f9679277db.PlaylistManager.action.LOAD"  ;
	private static final String ACTION_EXPAND = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_f9679277db.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_f9679277db.PlaylistManager.action.SAVE"  ;
	private static final String ACTION_CANCEL = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_f9679277db.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_f9679277db.PlaylistManager.broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED	   = BROADCAST_PREFIX + ".PLAYLIST_LOADED"		;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED"	;
	private static final String BROADCAST_PLAYLIST_SAVED	   = BROADCAST_PREFIX + ".PLAYLIST_SAVED"		;
	private static final String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED"	;
	private static final String BROADCAST_ERROR			       = BROADCAST_PREFIX + ".ERROR"				;
	private static final String EXTRA_PREFIX = "com.beldera.djtrukolengterbaru2020.PlaylistManager.extra";
	private static final String EXTRA_PLAYLIST_ID			  = EXTRA_PREFIX + ".PLAYLIST_ID"			;
	private static final String EXTRA_FILENAME				  = EXTRA_PREFIX + ".FILENAME"				;
	private static final String EXTRA_STATUS				  = EXTRA_PREFIX + ".STATUS"				;
	private static final String EXTRA_MAX_AGE_MILLISECS		  = EXTRA_PREFIX + ".MAX_AGE_MILLISECS"		;
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING"	;
	private static final String EXTRA_TITLES_RES_ID			  = EXTRA_PREFIX + ".TITLES_RES_ID"			;
	private static final String EXTRA_DESCRIPTIONS_RES_ID	  = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID"	;
	private static final String EXTRA_TRACK_TYPES_RES_ID	  = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID"	;
	private static final String EXTRA_FILES_RES_ID			  = EXTRA_PREFIX + ".FILES_RES_ID"			;
	/**
	 * Name of the private preferences file that holds the persisted status under the key
	 * PREF_STATUS.
	 */
	private static final String STATUS_PREFS_FILENAME = "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_f9679277db.PlaylistManager";
	private static final String PREF_STATUS			= "STATUS"		;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore   playlistFile    ;
	private volatile Playlist.PlaylistBuilder playlistBuilder ;
	/**
	 * Set by a cancel request, then checked between the steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	public Audioplayer_1595050087_f9679277db_PlaylistManager() {
		super("Audioplayer_1595050087_f9679277db_PlaylistManager");
	}
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist; without this extra, onHandleIntent
	 * would default to one day.
	 */
	static final Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595050087_f9679277db_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME        , filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns the playlist, or null when the store was cancelled or failed, was too old, was not
	 * found, or could not be read. Each of these cases except cancelled or failed sets a matching
	 * status, which the NOT_LOADED broadcast then carries.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistStore();
		if(playlistFile == null) return playlist;
		try {
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			final long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if(playlistFile.isCancelled() || playlistFile.isFailed())
				;
			else {
				final long age = now - playlistFile.timestamp;
				// Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now gives
				// age 90,000,000, so the result is STALE. A timestamp in the future makes the age
				// negative and is also STALE.
				if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch(final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * Lets other components query progress without a service instance; returns UNKNOWN when
	 * nothing has been stored. valueOf throws IllegalArgumentException if the stored string is not
	 * a PlaylistStatus name.
	 */
	static final PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			final String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	/**
	 * The prefix plus "action.LOAD" equals ACTION_LOAD, and likewise for the other action strings.
	 */
	public static final String getActionPrefix() {
		return "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_f9679277db.PlaylistManager" + ".";
	}
	/**
	 * Lets other code seed the cache before it sends an EXPAND or SAVE request.
	 */
	static final void setCachedPlaylist(final Playlist playlist) {
		cachedPlaylist = playlist;
	}
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. A successful save returns early, so the error lines below run only on a failure.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename))
			;
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistStore(playlist);
			if(playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(final IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit writes synchronously, so a readStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void putStatusPref(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs == null)
			;
		else {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor == null)
				;
			else {
				prefsEditor.putString(name, status.name());
				prefsEditor.commit();
			}
		}
	}
	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra(EXTRA_STATUS   , status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME   , filename  );
		if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	static final Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	static final boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static final boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static final boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A store that is being saved is left running; only a load in progress or queued is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isQueued()))
			playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
		if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isQueued()))
			playlistBuilder.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent == null)
			;
		else {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default age limit when the intent has no max-age extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back.
				if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist == null) {
					// The status carried here is STALE, NOT_FOUND or ERROR_LOADING from
					// loadPlaylist, or still LOADING when the store ended cancelled or failed.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra(EXTRA_STATUS   , status.name());
					broadcast.putExtra(EXTRA_FILENAME   , filename  );
					broadcastManager.sendBroadcast(broadcast);
				}
				else if(playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory("android.intent.category.DEFAULT");
					// Cached so that later EXPAND and SAVE requests work on this playlist.
					cachedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME   , filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read into a local once, so a concurrent setCachedPlaylist cannot swap the
				// template partway through the expansion.
				final Playlist templatePlaylist = cachedPlaylist;
				if(templatePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String expandingId = templatePlaylist.id;
				Playlist playlist = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename still passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylist.id);
				}
				else if(templatePlaylist == null)
					playlist = null;
				else {
					final Resources res = getResources();
					if(res != null) {
						// The new playlist keeps the template's id and title; the metadata is
						// copied from the template, and the tracks come from the four parallel
						// resource arrays.
						playlistBuilder = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
						if(playlistBuilder == null)
							playlist = null;
						else {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistBuilder.description = templatePlaylist.description;
							playlistBuilder.category = templatePlaylist.category;
							playlistBuilder.author = templatePlaylist.author;
							playlistBuilder.imageUrl = templatePlaylist.imageUrl        ;
							playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					else
						playlist = null;
				}
				// Builder cancellation takes priority over any playlist the build returned.
				if(playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingId);
				}
				else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory("android.intent.category.DEFAULT");
						cachedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving follows the EXPANDED broadcast, so receivers learn of the new
					// playlist before the save result arrives.
					if(saveAfterExpanding) savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandingId);
				}
				return;
			}
			else if(ACTION_SAVE.equals(action)) {
				final Playlist playlist = cachedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The status is SAVING even when the cache or filename is missing, until
				// savePlaylist replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
				return;
			}
			else {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread as soon as the intent arrives, not after earlier requests
		// finish in the queue, so a cancel reaches a load or expansion that is still running. The
		// cancel intent is still queued by super, and onHandleIntent ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistFile != null)
				playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
			if(playlistBuilder != null)
				playlistBuilder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
