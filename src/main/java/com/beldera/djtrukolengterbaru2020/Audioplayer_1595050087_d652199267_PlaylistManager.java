/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome twice: as a status name in private shared preferences and as a local
 * broadcast. A LOAD reads a stored playlist, may reject it by age, and makes it the static current
 * playlist. An EXPAND rebuilds the current playlist from four string-array resources, replaces it
 * and may then save it. A SAVE writes the current playlist to a named file. A CANCEL is caught on
 * the main thread in onStartCommand and marks the running store or builder cancelled; the worker
 * checks this once the load or build returns.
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

/**
 * Each instance handles its queued intents serially on one worker thread, while onStartCommand and
 * onDestroy run on the main thread and touch the same volatile fields.
 */
public class Audioplayer_1595050087_d652199267_PlaylistManager extends IntentService
{
  public Audioplayer_1595050087_d652199267_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1595050087_d652199267_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent for this service. Its max age of 0 turns off the age check in
   * loadPlaylist, whereas a LOAD intent without that extra gets a one-day limit.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.action.LOAD", null, context, Audioplayer_1595050087_d652199267_PlaylistManager.class);
    intent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on every failure path. Most of them first set a status that onHandleIntent then
   * puts into the not-loaded broadcast; a cancelled or failed store instead leaves the LOADING
   * status set by onHandleIntent in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    PlaylistStatus localPlaylistStatus;
    // A new store is made on each call and kept in the field, so onStartCommand and onDestroy can
    // mark it cancelled while the load runs.
    this.playlistFile = new Playlist.PlaylistStore();
    Playlist localObject = null;
    if (this.playlistFile != null)
    {
      try
      {
        // The time is taken before loading, so a slow load does not add to the measured age.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, filename);
        if ((this.playlistFile.isCancelled()) || (this.playlistFile.isFailed()))
          return localObject;
        // Example: with the default limit of 86,400,000 ms and a timestamp 172,800,000 ms before
        // now, age exceeds the limit, the status becomes STALE and null is returned.
        long age = now - this.playlistFile.timestamp;
        // A positive maximum age rejects playlists that are too old or dated in the future
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return localObject;
        }
        Playlist localPlaylist = this.playlistFile.toPlaylist(this);
        localObject = localPlaylist;
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent stores the playlist as current and broadcasts
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(localPlaylist);
        return localObject;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException must be caught before IOException because it is a subclass; a
        // missing file is reported as NOT_FOUND without a stack trace.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the two catch blocks, since every path through the try returns.
      setStatus(localPlaylistStatus);
    }
    return localObject;
  }

  /**
   * Reads the status from shared preferences, so callers without the service instance can see it.
   * A missing key gives UNKNOWN, and a stored string that is not a PlaylistStatus name makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = context.getSharedPreferences("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences == null) || (!localSharedPreferences.contains("STATUS")))
      return defaultStatus;
    PlaylistStatus storedStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return storedStatus;
  }

  /**
   * The action and broadcast names in this class start with this string, but the extra keys use a
   * different prefix.
   */
  public static String getPrefix()
  {
    return "com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Replaces the shared static playlist that EXPAND and SAVE read; LOAD and EXPAND also overwrite
   * it directly.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
   * return true.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * A null playlist, a null or empty filename, and an IOException from save all end in
   * ERROR_SAVING plus an error broadcast carrying the filename. Only a completed save sets SAVED
   * and sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistStore(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the status in the field, which broadcastError and onDestroy read, and in shared
   * preferences, which getStatus reads. Callers set it before broadcastError because that
   * broadcast carries this.status.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String name, PlaylistStatus status)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager", 0);
    if (localSharedPreferences == null)
      return;
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    if (localEditor == null)
      return;
    localEditor.putString(name, status.name());
    // commit stores the change before returning, unlike apply.
    localEditor.commit();
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Either identifier may be null and is then left out. The STATUS extra is always added from
   * this.status, which starts as UNKNOWN.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      localIntent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      localIntent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled; every broadcast in this class goes through it, so
    // broadcasts reach only receivers in this process.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running or queued store is marked cancelled unless a save is in progress, so a save is
    // left to finish. A running or queued builder is cancelled in any status.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isRunning()) || (this.playlistFile.isQueued())))
      this.playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
    if ((this.playlistBuilder != null) && ((this.playlistBuilder.isRunning()) || (this.playlistBuilder.isQueued())))
      this.playlistBuilder.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the worker thread and dispatches on the LOAD, EXPAND and SAVE actions; a null intent
   * or any other action does nothing here.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.FILENAME");
        // Without this extra the age limit is DAY_IN_MILLIS, 86,400,000 ms.
        long maxAgeMillis = intent.getLongExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename fails at once with ERROR_LOADING, before any store is
        // created.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation takes precedence over a loaded playlist. If the flag, the store or the
        // builder reports cancelled, the result is dropped and CANCELLED_LOADING is broadcast.
        if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
        }
        else
        {
          // The STATUS extra carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
          // LOADING when the store failed.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
        return;
      }
      if ("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.action.EXPAND".equals(action))
      {
        // Works on the current playlist. Without one, it ends with ERROR_EXPANDING and an error
        // broadcast that has neither a filename nor a playlist id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = getCurrentPlaylist();
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // Each id is 0 when its extra is missing, and getStringArray throws
          // Resources.NotFoundException for an id it cannot find.
          int filesResId = intent.getIntExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFileName = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other than "". A
          // missing filename is null rather than empty, so it passes this test, and the later save
          // then ends in ERROR_SAVING.
          boolean isEmptyName = "".equals(saveFileName);
          int saveFlag = 0;
          if (!isEmptyName)
          {
            boolean saveAfterExpanding = intent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            saveFlag = 0;
            if (saveAfterExpanding)
              saveFlag = 1;
          }
          Playlist expandedPlaylist = null;
          // A cancel that arrived before this point skips the build entirely.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          }
          else if (sourcePlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // The builder is stored in the field before building, so a CANCEL on the main thread
              // can reach it.
              this.playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
              if (this.playlistBuilder != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                // Metadata is copied from the current playlist; only the tracks come from the
                // resource arrays.
                this.playlistBuilder.author = sourcePlaylist.author;
                this.playlistBuilder.description = sourcePlaylist.description;
                this.playlistBuilder.category = sourcePlaylist.category;
                this.playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                expandedPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A builder cancelled during the build takes precedence over any result it returned.
          if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one before the optional save, which
              // writes this same object.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save moves the status on from EXPANDED to SAVING and then to SAVED or
            // ERROR_SAVING.
            if (saveFlag != 0)
              savePlaylist(expandedPlaylist, saveFileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Writes the current playlist; if there is none, savePlaylist reports ERROR_SAVING.
      if ("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  // Cancel requests are handled here, before they would wait in the worker queue
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.beldera.djtrukolengterbaru2020.Audioplayer_1595050087_d652199267.PlaylistManager.action.CANCEL".equals(action))
      {
        // Nothing resets this flag, so any later LOAD or EXPAND handled by this instance ends as
        // cancelled.
        this.cancelled = true;
        if (this.playlistFile != null)
          this.playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
        if (this.playlistBuilder != null)
          this.playlistBuilder.cancel();
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, but onHandleIntent ignores its action.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Static, so it outlives each service instance; it is what getCurrentPlaylist returns to other
   * components.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read and change it on the main thread while the
   * worker uses it.
   */
  private volatile Playlist.PlaylistStore playlistFile = null;
  private volatile Playlist.PlaylistBuilder playlistBuilder = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager = null;
  /**
   * Set only by a CANCEL, and checked by LOAD and EXPAND.
   */
  private volatile boolean cancelled;
}
