/*
 * Callbacks a download reports to: percentage progress, an error message, or completion.
 */
package com.synotix.blobrain;

public interface DownloadListener {
	public void onProgress(String urlString, int percentComplete);
	public void onError(String urlString, String error);
	public void onComplete(String urlString);
}
