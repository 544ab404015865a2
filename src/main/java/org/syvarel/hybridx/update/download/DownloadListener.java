package org.syvarel.hybridx.update.download;

/**
 * Progress and result of a DownloadTask, called on the main thread.
 */
public interface DownloadListener {
    /**
     * @param progress percent of the package received
     */
    void onProgress(int progress);

    /**
     * The package was verified and saved as savePath/fileName.
     */
    void onSuccess(int downType, String savePath, String fileName);

    /**
     * The download failed or its signature did not verify; nothing was saved.
     */
    void onFailure();
}
