package com.synotix.blobrain;

/**
 * The url is rewritten in place once it is queued.
 */
public class DownloadItem {

	public String url;
	public long expectedSize;

	public DownloadItem(String url, long expectedSize) {
		this.url = url;
		this.expectedSize = expectedSize;
	}
	
}
