package com.beldera.djtrukolengterbaru2020;

/**
 * Keeps the service and the path of the file queued for deletion.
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
    }
}
