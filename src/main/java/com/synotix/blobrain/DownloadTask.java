/*
 * Holds a URL and the byte size StorageManager expects the saved file to have.
 */
package com.synotix.blobrain;

public class DownloadTask {

	public String url;
	public long expectedSize;

	public DownloadTask(String url, long expectedSize) {
		this.url = url;
		this.expectedSize = expectedSize;
	}
	
}
