/*
 * Runs an Android service that owns the current audio cache map, which tracks each source URI's
 * local path, downloaded flag and status, and coordinates the helper services that load, save,
 * update and download into it. Requests arrive as start actions in onStartCommand or as
 * AudioCacheApi calls. Each long step is handed to another service by intent, and its outcome
 * returns as a local broadcast to one of four inner receivers, which update the map and
 * re-broadcast an AudioCache event. A static registry shares maps by cache filename across the
 * process. loadingName and savingName allow one load and one save per name at a time, while
 * pendingDownloads and activeDownloads keep the foreground notification up until the last download
 * ends, when unsaved changes are saved.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide registry of maps keyed by cache filename, shared by every service instance; it
     * stays null until the first putCacheMap with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Set in onCreate; every event this service sends or receives goes through this in-process
     * manager, so nothing leaves the app.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to; an empty string means the map has no name
     * yet, and that case is treated differently by switchCache and the SAVE and LOAD actions.
     */
    private String currentName = "";

    /**
     * Given to every map this service makes current, so the map's deletions come back here and are
     * turned into DELETED or ERROR broadcasts with the URI and path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = ((fromUri, toPath, result) -> {
        if (result) {
            // successful deletion
            broadcastDeleted(fromUri, toPath);
        } else {
            // unsuccessful deletion
            broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    });

    /**
     * Map that every API call and receiver works on. useCache and mergeAndDelete replace it,
     * onCreate recreates it if it is null or EMPTY, and onDestroy sets it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(1024, deleteListener);

    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download this service is waiting on; isPending uses it to make repeated download
     * requests return early. It is created lazily and dropped again once it is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads that hold the foreground notification; it goes up in
     * startForegroundNotification and down in finishOne, which is floored at zero.
     */
    private int activeDownloads;
    /**
     * Name of the load now running, or empty; loadCache will not start a second load of the same
     * name while it is set.
     */
    private String loadingName;
    /**
     * Name of the save now running, or empty; saveCache skips a name equal to it, and the saver
     * receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingName;
    /**
     * A name waiting to be loaded once the running save ends; the saver receiver loads it and
     * clears it, and loadCache clears it when it starts that same name itself.
     */
    private String queuedName = "";
    /**
     * Together with lastChangeTime this drives hasUnsavedChanges; both are wall-clock
     * milliseconds.
     */
    private long lastSaveTime;
    /**
     * Set by statusRelay on any status change and by the loader receiver after a load or merge, so
     * the next saveIfChanged sees work to save.
     */
    private long lastChangeTime;
    /**
     * Start of the running save. SAVED makes it lastSaveTime, so changes made while the save runs
     * still count as unsaved.
     */
    private long saveStartTime;

    /**
     * Installed as the statusListener of whichever map is current. It stamps lastChangeTime, sends
     * STATUS_CHANGE with the status enum name and the file, and then forwards to statusListener if
     * one is set.
     */
    private AudioCacheApi.StatusListener statusRelay = ((filename, status) -> {
        lastChangeTime = System.currentTimeMillis();
        // status update relay
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.STATUS", status.name());
        statusIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FILE", filename);
        broadcastManager.sendBroadcast(statusIntent);
        if (null != this.statusListener) { this.statusListener.onStatusChanged(filename, status); }
    });
    private StatusListener statusListener;

    /**
     * Reports the same capacity value that this class passes when it constructs its own maps.
     */
    static int getCacheSize() { return 1024; }

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }
    /**
     * Returning true asks Android to call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels only exist from Android O on. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration, so download progress
        // stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A new instance already has a map from its field initialiser. This check only replaces a
        // null or EMPTY map, then wires the relay so that status changes are stamped and
        // broadcast.
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(1024, deleteListener);
        }
        cacheMap.statusListener = statusRelay;

        // Each receiver is registered only if its field is null, so repeated onCreate calls on the
        // same instance do not register twice. onDestroy nulls the fields after unregistering
        // them.
        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) { broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter); }
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.beldera.djtrukolengterbaru2020.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.beldera.djtrukolengterbaru2020.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.beldera.djtrukolengterbaru2020.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first SAVE_CACHE for any name is not
                // skipped by the savingName check.
                savingName = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.beldera.djtrukolengterbaru2020.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.beldera.djtrukolengterbaru2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.beldera.djtrukolengterbaru2020.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.beldera.djtrukolengterbaru2020.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingName = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.beldera.djtrukolengterbaru2020.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.beldera.djtrukolengterbaru2020.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.beldera.djtrukolengterbaru2020.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) { broadcastManager.registerReceiver(updaterReceiver, updaterFilter); }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry an action; the chain of string compares picks
        // the command, and an unknown action just falls through.
        String action = intent.getAction();
        if (action.equals("com.beldera.djtrukolengterbaru2020.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.beldera.djtrukolengterbaru2020.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache name. If both are
            // empty, saveCache receives an empty or null name and does nothing.
            if ((null == filename || filename.length() == 0)
                    && null != currentName && currentName.length() > 0) {
                filename = currentName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change happened after the last
            // completed save started; without it, the save is always requested.
            if (!onlyIfChanged || hasUnsavedChanges()) { saveCache(filename); }
        } else if (action.equals("com.beldera.djtrukolengterbaru2020.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
            if ((null == filename || filename.length() == 0)
                    && null != currentName && currentName.length() > 0) {
                filename = currentName;
            }
            loadCache(filename);
        } else if (action.equals("com.beldera.djtrukolengterbaru2020.AudioCache.action.SET_ITEM")) {
            // no action for this command
        } else if (action.equals("com.beldera.djtrukolengterbaru2020.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.extra.AUTOPLAY", false);
            // An optional PendingIntent that is passed on to the downloader and fired once the
            // file has arrived, if AUTOPLAY is true.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.beldera.djtrukolengterbaru2020.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.beldera.djtrukolengterbaru2020.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI");
            deleteDownload(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service until
        // another start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so any broadcast still arriving from the helper
        // services is no longer handled by this instance.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver is started here after saverReceiver is gone, so this instance will not see
        // that save's SAVED result and lastSaveTime is not updated.
        saveIfChanged();
        // The map may still be held in the static registry, so its listeners are detached to stop
        // it from calling into this destroyed service.
        if (null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Stores or removes a map under a non-empty name; an empty or null name is ignored. The
     * backing ConcurrentHashMap rejects null values, which is why a null map means removal.
     */
    public static void putCacheMap(String combinedFilename, AudioCacheMap cacheMap) {
        if (null != combinedFilename && combinedFilename.length() > 0) {
            if (null == cacheMaps) { cacheMaps = new ConcurrentHashMap<>(); }
            if (null != cacheMaps) {
                // Example: putCacheMap("a", m) stores m, and a later putCacheMap("a", null)
                // removes the "a" entry.
                if (cacheMap != null) { cacheMaps.put(combinedFilename, cacheMap); }
                else { cacheMaps.remove(combinedFilename); }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before the registry exists, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String combinedFilename) {
        if (null != combinedFilename && combinedFilename.length() > 0) {
            if (null != cacheMaps) { return cacheMaps.get(combinedFilename); }
        }
        return null;
    }

    /**
     * Returns the part after the last '/' and falls back to the last '\' only if there is no '/'.
     * Examples: "x/y/z.mp3" gives "z.mp3", "C:\a\b.mp3" gives "b.mp3", "b.mp3" is returned whole,
     * and null gives "".
     */
    private static String fileNameOf(String path) {
        if (null == path) { return ""; }
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex < 0) { slashIndex = path.lastIndexOf('\\'); }
        if (slashIndex >= 0) { return path.substring(slashIndex + 1); }
        return path;
    }

    /**
     * Adding the same URI twice keeps one entry, because the backing collection is a set.
     */
    private void addPending(String fromUri) {
        if (null == pendingDownloads) { pendingDownloads = new ArraySet<>(); }
        pendingDownloads.add(fromUri);
    }

    /**
     * The set is set back to null when it empties, so isPending's null check also covers the empty
     * case.
     */
    private void removePending(String fromUri) {
        if (null != pendingDownloads) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
        }
    }

    /**
     * Ends one tracked download. When the count reaches zero, it is clamped there so that extra
     * calls cannot drive it negative, any unsaved changes are saved, and the foreground
     * notification is removed.
     */
    private void finishOne() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Each call re-posts the same notification id, so one notification represents all active
     * downloads while the count records how many there are.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder is built once and reused, so progress updates change the text and bar of one
     * notification. OnlyAlertOnce keeps each repost from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) { notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name.
     */
    private void saveCache(String filename) { saveCache(filename, cacheMap); }

    /**
     * Starts AudioCacheLoader for the name unless the name is empty or a load of that same name is
     * already running. The result returns through AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (null != filename && filename.length() > 0 && !filename.equals(loadingName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME", filename);
            loadingName = filename;
            startService(loadIntent);
            // Starting the queued name here means the saver receiver will not load it a second
            // time.
            if (filename.equals(queuedName)) { queuedName = ""; }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (null != filename && filename.length() > 0 && null != cacheMap) {
            if (!filename.equals(savingName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename before the saver starts, so it can be
                // found by that name in the registry.
                putCacheMap(filename, cacheMap);
                saveIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME", filename);
                savingName = filename;
                // The start time, not the finish time, becomes lastSaveTime on SAVED. Example: a
                // save starts at 100, a status changes at 150, and SAVED arrives at 200;
                // lastSaveTime is 100, which is less than 150, so the change still counts as
                // unsaved.
                saveStartTime = System.currentTimeMillis();
                // On Android O and later this starts AudioCacheSaver as a foreground service,
                // which must then post its own notification promptly.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Handles a successful merge load. It refuses an empty name or the current name, and it needs
     * the loaded map to be in the registry. That map absorbs the current one and becomes current,
     * the source file is deleted and flagged as not found, and the registry entry is dropped. It
     * returns true only when it switched maps.
     */
    private boolean mergeAndDelete(String filename) {
        if (null == filename || filename.length() <= 0 || filename.equals(currentName)) {
            return false;
        }
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (null == cacheMap) { return false; }
        if (null != cacheMap) {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusRelay;
            // Entries of the current map are merged into the loaded map, and the merged result
            // then replaces the current map.
            if (cacheMap != this.cacheMap && null != this.cacheMap) { cacheMap.merge(this.cacheMap); }
            this.cacheMap = cacheMap;
            // The merged map is registered under the current name, or ignored by putCacheMap if
            // the current name is empty.
            putCacheMap(currentName, this.cacheMap);
        }
        // The name is resolved in the app's private files directory. The delete runs
        // asynchronously, and AudioCacheDeleteCallback reports only a failure, as an ERROR
        // broadcast.
        File file = getFileStreamPath(filename);
        String deletePath = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new AudioCacheDeleteCallback(this, deletePath));
            deleteTask.execute(deletePath);
        }
        // Flagging the name means later mergeCache calls for it return without starting the
        // loader.
        markNotFound(this, filename);
        if (null != filename && filename.length() > 0 && null != cacheMaps) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Writes the boolean "notfound_" plus filename as true in the private "AudioCacheService"
     * preferences; mergeCache reads the same key. An empty or null name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            final String preferencesName = "AudioCacheService";
            SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    final String notFoundPrefix = "notfound_";
                    String preferenceName = notFoundPrefix + filename;
                    editor.putBoolean(preferenceName, true);
                    // apply() updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    editor.apply();
                }
            }
        }
    }

    /**
     * True only when a change came strictly after the start of the last completed save; equal
     * times count as saved.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * Saves under currentName, so with an empty current name nothing is saved even when changes
     * are pending.
     */
    private void saveIfChanged() { if (hasUnsavedChanges()) { saveCache(currentName); } }

    @Override
    public final String getCacheDirectory() { if (null != cacheMap) { return cacheMap.getDirectory(); } return ""; }

    /**
     * Makes the named cache current. The same name returns at once. A named current map is
     * registered and saved first, then the target is used without merging. An unnamed current map
     * is merged into the target instead, so its entries are kept.
     */
    @Override
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (null != cacheMap) {
                if (filename.equals(currentName)) { return; }
                // Example: switching from "a" to "b" saves "a" and uses "b" on its own, while
                // switching from "" to "b" merges the unnamed map into "b".
                if (null != currentName && currentName.length() > 0) {
                    putCacheMap(currentName, cacheMap);
                    saveCache(currentName);
                } else {
                    useCache(filename, true);
                    return;
                }
            }
            useCache(filename, false);
        }
    }

    /**
     * Makes the named map current and sets currentName. If nothing is registered under the name, a
     * fresh map is registered and a load is started; when LOADED arrives for this name, the
     * receiver calls useCache again with merging on.
     */
    private void useCache(String filename, boolean mergeCurrent) {
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        // The fresh map is registered before loadCache, so the name already resolves while the
        // load runs.
        if (null == audioCacheMap) {
            cacheMap = new AudioCacheMap(1024, deleteListener);
            cacheMap.statusListener = statusRelay;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = statusRelay;
            // Merges only when asked and when the maps differ, so a map is never merged into
            // itself.
            if (mergeCurrent && null != cacheMap && audioCacheMap != cacheMap) {
                audioCacheMap.merge(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        currentName = filename;
    }

    @Override
    public final boolean download(String fromUri) { return download(fromUri, false, false, null); }

    /**
     * Starts a download of fromUri into the current cache and returns whether a download was
     * started or the file was already cached. Each path that starts no download calls finishOne to
     * undo the count added at the top.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true without touching the count or the
        // notification.
        if (isPending(fromUri)) { return true; } else {
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
        }

        if (null != cacheMap && null != fromUri && fromUri.length() > 0) {
            // Without overwrite, a URI marked downloaded whose file still exists is reported as
            // ALREADY_IN_CACHE and set READY instead of being fetched again. If the file is
            // missing, it is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String saveToPath = cacheMap.getPath(fromUri);
                File saveToFile = new File(saveToPath);
                if (saveToFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, saveToPath);
                    finishOne();
                    return true;
                }
            }

            // With no network, the item's status is left as it was and false is returned.
            if (!NetworkUtils.isAvailable()) { finishOne(); return false; }

            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            File saveToDir = new File(cacheMap.getDirectory());
            saveToDir.mkdirs();
            // A new path is created and stored before the intent is built, so TO_PATH below reads
            // the stored value.
            String saveToPath = cacheMap.createPath(fromUri);
            cacheMap.setPath(fromUri, saveToPath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH", cacheMap.getPath(fromUri));
            downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache it belongs to. The downloader receiver compares
            // this tag with currentName to tell whether an event belongs to the current cache.
            downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.AUDIO_CACHE_FILENAME", currentName);
            downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.TIMESTAMP", System.currentTimeMillis());
            if (null != autoplayIntent) {
                downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always gets false here; the overwrite argument only decides whether
            // the cached-file check above is skipped.
            downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.OVERWRITE", false);

            // A server that answers with an HTML page is to be refused as a download, since only
            // audio is wanted.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.beldera.djtrukolengterbaru2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloadIntent);

            // The URI is marked pending only after the downloader has been started, and a
            // downloader event for it later removes it and calls finishOne.
            addPending(fromUri);

            return true;
        }
        // Reached for a null map or an empty or null URI.
        finishOne();
        return false;
    }

    /**
     * Removes the local file of a downloaded URI and returns false only for bad input or a URI not
     * marked downloaded. A true result does not mean the file is gone, because the delete runs
     * asynchronously and its outcome is reported as DELETED or ERROR.
     */
    @Override
    public final boolean deleteDownload(String fromUri) {
        if (null == cacheMap || null == fromUri || fromUri.length() <= 0) {
            return false;
        }

        if (cacheMap.isDownloaded(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            if (null != path && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback reads the cacheMap field when it runs, so it updates whichever
                    // map is current at that moment.
                    FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                        if (result) {
                            // successful deletion
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            // unsuccessful deletion
                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the flags are reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // This is also returned when the stored path is empty, in which case nothing is
            // changed.
            return true;
        }
        return false;
    }

    /**
     * Asks FileDownloader to cancel. The status change arrives later as a CANCELLED broadcast, so
     * nothing is changed here.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (null == cacheMap || null == fromUri || fromUri.length() <= 0) { return; }

        CacheItem.Status status = cacheMap.getStatus(fromUri);
        // Only QUEUED or DOWNLOADING items are cancelled; any other status is left alone.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.beldera.djtrukolengterbaru2020.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            cancelIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.AUDIO_CACHE_FILENAME", currentName);
            startService(cancelIntent);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    @Override
    public final CacheItem getItem(String fromUri) { if (null != cacheMap) { return cacheMap.getItem(fromUri); } return CacheItem.empty(); }

    public final void setProgress(String fromUri, int progress) {
        if (null != cacheMap) { cacheMap.setProgress(fromUri, progress); }
    }

    public final void setProgress(String fromUri, int progress, CacheItem.Status status) {
        if (null != cacheMap) { cacheMap.setProgress(fromUri, progress, status); }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (null != cacheMap) { cacheMap.setStatus(fromUri, status); }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (null != cacheMap) { cacheMap.setDownloaded(fromUri, downloaded); }
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return null != cacheMap && cacheMap.contains(fromUri);
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return null != cacheMap && cacheMap.isDownloaded(fromUri);
    }

    @Override
    public final String getPath(String fromUri) { if (null != cacheMap) { return cacheMap.getPath(fromUri); } return ""; }

    @Override
    public final String getFileName(String fromUri) { if (null != cacheMap) { return cacheMap.getFileName(fromUri); } return ""; }

    /**
     * Reports whether this service is waiting on a download of the URI; download returns early for
     * such URIs.
     */
    final boolean isPending(String fromUri) {
        return null != pendingDownloads && null != fromUri && pendingDownloads.contains(fromUri);
    }

    /**
     * Sent by download when an existing cached file satisfies the request; it carries the URI and
     * its local path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a file has arrived, by the downloader and updater receivers; it carries the URI
     * and the saved path.
     */
    final void broadcastDownloaded(String fromUri, String saveToPath) {
        Intent intent = new Intent();
        intent.setAction("com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH", saveToPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for a finished download that belongs to a cache other than the current one. It asks
     * AudioCacheUpdater to record the download in that cache and returns silently if the name, key
     * or path is empty.
     */
    private void markDownloaded(String filename, String key, String path, Intent downloaderIntent) {
        if (null == filename || filename.isEmpty()) { return; }
        if (null == key || key.isEmpty()) { return; }
        if (null == path || path.isEmpty()) { return; }
        Intent downloadIntent = new Intent("com.beldera.djtrukolengterbaru2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
        // The downloader's extras, including AUTOPLAY and its intent, are copied first, so the
        // three extras set below take priority over any of the same name.
        if (null != downloaderIntent) {
            Bundle bundle = downloaderIntent.getExtras();
            downloadIntent.putExtras(bundle);
        }
        downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.AUDIO_CACHE_FILENAME", filename);
        downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.KEY", key);
        downloadIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.PATH", path);
        // The updater reports back through AudioCacheUpdaterReceiver, which fires autoplay and
        // sends DOWNLOADED.
        ContextCompat.startForegroundService(this, downloadIntent);
    }

    /**
     * Sent for a successful deletion, either through deleteListener or from deleteDownload's
     * callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message and the URI or file it concerns; the overload below sends FILE as ""
     * and no message.
     */
    final void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load or save of the named cache is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a cache finishes loading, or a merge load has been applied.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no message is at hand: failed loads and saves, and downloader errors without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a load of another cache file in merge mode. Names flagged not found and the current
     * name are skipped. The loader's LOADED result leads to mergeAndDelete, and its FILE_NOT_FOUND
     * result sets the flag so the next call is skipped.
     */
    @Override
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final String preferencesName = "AudioCacheService";
                SharedPreferences preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                if (null != preferences) {
                    final String notFoundPrefix = "notfound_";
                    String preferenceName = notFoundPrefix + filename;
                    boolean defaultValue = false;
                    notFound = preferences.getBoolean(preferenceName, defaultValue);
                }
            }
            // The not-found flag defaults to false, so a name never tried is always loaded.
            if (notFound || filename.equals(currentName)) { return; }
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME", filename);
            // The loader returns this flag in its result, which tells the receiver to merge rather
            // than switch.
            loaderIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Handles the loader's results. Merge loads are told apart by the MERGE_AND_DELETE extra.
     * Plain loads are only honoured for the current name and, for CANCELLED, FILE_NOT_FOUND and
     * ERROR, only when they match loadingName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldera.djtrukolengterbaru2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    // A merge result bumps lastChangeTime only if mergeAndDelete switched maps, so
                    // the merged data is saved later.
                    if (intent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentName)) {
                        useCache(filename, true);
                        if (filename.equals(queuedName)) { queuedName = ""; }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingName = "";
                    }
                }
            } else if ("com.beldera.djtrukolengterbaru2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
                // Only the load this service started is reported, and clearing loadingName allows
                // the same name to be loaded again.
                if (null != filename && filename.equals(loadingName)) { broadcastCancelled(filename); loadingName = ""; }
            } else if ("com.beldera.djtrukolengterbaru2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
                // For a merge, a missing file is just flagged so it is not asked for again; no
                // error is broadcast.
                if (intent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (null != filename && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            } else if ("com.beldera.djtrukolengterbaru2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
                // Errors of merge loads are not broadcast; those of the running plain load are,
                // and loadingName is cleared.
                if (!intent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.extra.MERGE_AND_DELETE", false)
                        && null != filename && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Handles the saver's results for the save named by savingName; any other name is ignored.
     * Each outcome frees savingName and then loads a queued name if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldera.djtrukolengterbaru2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
                if (null != filename && filename.equals(savingName)) {
                    // The start time becomes the save time, so changes made during the save still
                    // count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME", filename));
                    savingName = "";
                    // Example: with savingName "a" and queuedName "b", SAVED for "a" clears
                    // savingName and starts loading "b".
                    if (null != queuedName && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.beldera.djtrukolengterbaru2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
                if (null != filename && filename.equals(savingName)) {
                    broadcastCancelled(filename);
                    savingName = "";
                    if (null != queuedName && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.beldera.djtrukolengterbaru2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
                if (null != filename && filename.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (null != queuedName && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded into a cache other than the current
     * one; the KEY extra is the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldera.djtrukolengterbaru2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.KEY");
                if (null != key && key.length() > 0) {
                    String path = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.PATH");
                    // The autoplay intent is fired here; a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.beldera.djtrukolengterbaru2020.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // DOWNLOADED is always sent, but finishOne runs only for a URI this service
                    // was tracking, so the count is not lowered for downloads it did not start.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishOne();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.beldera.djtrukolengterbaru2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.KEY");
                // Cancel and error results only end tracking for pending URIs; no broadcast is
                // sent.
                if (null != key && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishOne();
                }
            } else if ("com.beldera.djtrukolengterbaru2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.KEY");
                if (null != key && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishOne();
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied when its AUDIO_CACHE_FILENAME equals the
     * current name or when the current map already holds the URI. A finished download for another
     * cache is also passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            boolean statusChangeForCurrent = false;
            String audioCacheFilename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.AUDIO_CACHE_FILENAME");
            // A null tag, or one for another cache, leaves this false, so only the
            // cacheMap.contains test can admit the event.
            if (null != audioCacheFilename && audioCacheFilename.equals(currentName)) {
                statusChangeForCurrent = true;
            }
            if ("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // Both branches read cacheMap, so a download event arriving while no map is
                    // current throws.
                    if (statusChangeForCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A download that began elsewhere becomes pending here, so a later
                        // download call for it returns early.
                        addPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // Marks the item downloaded, fires autoplay if requested, announces
                    // DOWNLOADED, and ends tracking.
                    if (statusChangeForCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.beldera.djtrukolengterbaru2020.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // This is computed before removePending clears the entry; it is true for
                        // the current cache's downloads, or for any URI that was pending.
                        boolean shouldDecrement = statusChangeForCurrent || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (shouldDecrement) { finishOne(); }
                    }
                    // Runs even when the block above also ran for a URI the current map holds, so
                    // the other cache is updated through the updater.
                    if (!statusChangeForCurrent) {
                        String toPath = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH");
                        markDownloaded(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (statusChangeForCurrent || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.beldera.djtrukolengterbaru2020.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.beldera.djtrukolengterbaru2020.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH");
                        String toFilename = "";
                        if (null != toPath) { toFilename = fileNameOf(toPath); }
                        // Example: 1250000 of 5000000 bytes shows a bar at one quarter with the
                        // file name as the text. Posting under the foreground id replaces the
                        // shared notification.
                        Notification progressNotification = getNotificationBuilder().setContentText(toFilename)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            } else if ("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (statusChangeForCurrent || cacheMap.contains(fromUri)) {
                        // Status becomes CANCELLED, and tracking ends for the current cache or a
                        // pending URI.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean shouldDecrement = statusChangeForCurrent || isPending(fromUri);
                        if (shouldDecrement) {
                            removePending(fromUri);
                            finishOne();
                        }
                    }
                }
            } else if ("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (statusChangeForCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.ERROR_MESSAGE");
                        // With no text from the downloader, the generic ERROR is sent without a
                        // URI; otherwise the URI and message are sent.
                        if (null == errorMessage || errorMessage.length() <= 0) {
                            broadcastError();
                        } else {
                            broadcastError(fromUri, errorMessage);
                        }
                        boolean shouldDecrement = statusChangeForCurrent || isPending(fromUri);
                        if (shouldDecrement) {
                            removePending(fromUri);
                            finishOne();
                        }
                    }
                }
            }
        }
    }
}
