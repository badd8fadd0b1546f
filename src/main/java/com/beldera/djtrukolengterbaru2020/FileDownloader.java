/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the source URI, destination, accept header, rejected
 * MIME types and overwrite flag from the extras. downloadFile then holds a wifi lock, broadcasts
 * DOWNLOADING and passes the transfer to DownloadHelper, with a ProgressReporter that broadcasts
 * PROGRESS. Cancel requests are handled in onStartCommand on the main thread, and onDestroy does
 * the same: both set the volatile cancelled flags that the worker and the reporter read. Results
 * go out as DOWNLOADED, ERROR or CANCELLED.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This service is responsible for downloading multiple files sequentially.
 * Use Intents of {@link IntentService} to issue download requests.
 */
public class FileDownloader extends IntentService {
    /**
     * Replaced for each download and read from the main thread, so a cancel or destroy can flag
     * the transfer in progress.
     */
    volatile ProgressReporter progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a matching cancel or by onDestroy; the worker checks it after
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the running request, written by the worker so onStartCommand can decide
     * whether a cancel applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file when it was downloaded, or when it already exists and overwrite
     * is false. Returns null when the URI or path is null, or when IOException was caught and
     * ERROR broadcast. An unguessable file name throws IllegalArgumentException, which this method
     * does not catch.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // For a directory the name comes from the URI, e.g. dir plus .../song.mp3 becomes
            // dir/song.mp3.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // An existing file kept with overwrite false is returned without network access or a
            // DOWNLOADING broadcast.
            if (overwrite || !toFile.exists()) {
                // acquire wifi lock here
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so a single release frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged; the download proceeds without the
                            // lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toFilePath = toFile.getAbsolutePath();
                    Intent startIntent = new Intent();
                    startIntent.setAction("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.DOWNLOADING");
                    startIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        // Copying the request extras lets receivers match the broadcast to their
                        // request; the URI and resolved absolute path then replace those keys.
                        startIntent.putExtras(originalIntent.getExtras());
                    }
                    startIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);
                    startIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH", toFilePath);
                    broadcastManager.sendBroadcast(startIntent);

                    // Stored in the field so a cancel on another thread can mark this reporter.
                    progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
                    // Blocks the worker until the transfer ends; the reporter hands back the
                    // cancelled flag from each progress report.
                    DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Reached whenever download returns without throwing, even after a cancel;
                    // onHandleIntent tests cancelled before treating this as success.
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // release the wifi lock if acquired
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = toFile;
            }
        }

        return result;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // When called from onStartCommand this copies the cancel request's extras, not the
            // download request's.
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast method can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both the service and the current reporter so an in-flight transfer sees the stop.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        // A cancel was already handled in onStartCommand.
        if ("com.beldera.djtrukolengterbaru2020.FileDownloader.action.CANCEL".equals(originalIntent.getAction())) {
            return;
        }
        File file = null;
        // Kept in fields for onStartCommand to compare against incoming cancels.
        fromUri = originalIntent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI");
        timestamp = originalIntent.getLongExtra("com.beldera.djtrukolengterbaru2020.extra.TIMESTAMP", 0);
        String toPath = originalIntent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH");
        String acceptHeader = originalIntent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = originalIntent.getStringArrayListExtra("com.beldera.djtrukolengterbaru2020.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = originalIntent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, originalIntent);
            // Checked before success, so a cancelled download reports CANCELLED even if a file was
            // returned.
            if (cancelled) {
                broadcastCancelled(fromUri, originalIntent);
                return;
            }

            // Null means ERROR was already broadcast, so nothing more is sent.
            if (file != null) {
                Intent endIntent = new Intent();
                endIntent.setAction("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.DOWNLOADED");
                endIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    endIntent.putExtras(originalIntent.getExtras());
                }
                endIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);
                endIntent.putExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH", file.getAbsolutePath());

                broadcastManager.sendBroadcast(endIntent);
            }
        } else {
            // A missing URI or destination path is reported as ERROR with the invalid parameters
            // message.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), originalIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.beldera.djtrukolengterbaru2020.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.beldera.djtrukolengterbaru2020.extra.TIMESTAMP", 0);
                // A zero on either side skips the check; otherwise the cancel must not predate the
                // request, e.g. cancel 1000 against running 900 passes, 800 does not.
                boolean timestampValid = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // A cancel with no URI stops whatever is running; a cancel with a URI must name
                // the current, non-empty fromUri.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampValid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // stopSelf without a start id stops the service, which leads to onDestroy
                    // setting the flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, including a cancel, is still passed on and queued; onHandleIntent skips a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress callback handed to DownloadHelper; it keeps the total size it is given and
     * broadcasts each progress report.
     */
    final class ProgressReporter implements DownloadHelper.ProgressCallback {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total with a floor of 2097152 bytes: 100000000 gives 5000000,
            // 10000000 gives 500000 raised to 2097152, and an unset total of 0 gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Broadcasts only while not cancelled; returns true once a cancel has been flagged.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.beldera.djtrukolengterbaru2020.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.FROM_URI", fromUri);
                intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.PROGRESS_BYTES", progressBytes);
                // Whatever setTotalBytes last stored, 0 if it was never called.
                intent.putExtra("com.beldera.djtrukolengterbaru2020.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
