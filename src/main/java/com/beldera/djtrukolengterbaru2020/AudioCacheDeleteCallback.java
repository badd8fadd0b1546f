package com.beldera.djtrukolengterbaru2020;

/**
 * Keeps the service and the path of the file queued for deletion, and reports a failed deletion
 * as the service's ERROR broadcast.
 */
final class AudioCacheDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean result) {
        if (!result) { service.broadcastError(path, service.getString(R.string.unable_to_delete_file, path)); }
    }
}
