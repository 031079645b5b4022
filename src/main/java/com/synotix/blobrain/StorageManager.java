/*
 * Shared manager that decides where downloaded files live and feeds DownloadTask items to a single
 * DownloadThread. initDirectory must run first, since requestDownload does nothing while basePath
 * is null. setRemoteBase should also come before any request, because its value is put in front of
 * each queued URL.
 */
package com.synotix.blobrain;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class StorageManager {

	private static StorageManager instance;

	private String basePath, remoteBase;

	private DownloadThread downloader;

	private StorageManager() {
		downloader = new DownloadThread();
	}

	public static StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}

	/**
	 * Queues the item for download unless a local file with the same name and
	 * the expected size already exists.
	 * 
	 * @param item
	 */
	public void requestDownload(DownloadTask item) {
		if (basePath != null) {
			String n = BitmapUtils.fileName(item.url);
			File file = new File(basePath, n);
			// Only the file name after the last slash is compared, so a file with the same name
			// and the expected length skips the download. Otherwise the task's url is rewritten in
			// place to the full remote address.
			if (!file.exists() || file.length() != item.expectedSize) {
				item.url = remoteBase + item.url;
				downloader.enqueue(item);
			}
		}
	}

	public void addListener(DownloadListener listener) {
		downloader.setListener(listener);
	}

	public void initDirectory(String dir) {
		boolean extStorageAvailable;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			extStorageAvailable = true;
		} else {
			extStorageAvailable = false;
		}
		if (!extStorageAvailable) {
			Log.i("BLOBRAIN", "No SDCard mounted.");
			basePath = null;
		} else {
			// dir is appended to the storage root exactly as written, so it needs its own leading
			// slash; with no mounted storage the downloader gets a null save directory.
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dir);
			file.mkdirs();
			basePath = file.getAbsolutePath();
		}
		downloader.setSaveDir(basePath);
	}

	public void clearInstance() {
		instance = null;
	}

	public void setRemoteBase(String remote) {
		remoteBase = remote;
	}
	
	public long getPendingBytes() {
		return downloader.getQueuedSize();
	}

	public void startDownloads() {
		downloader.start();
	}

	/**
	 * Waits for the thread to end, retrying join after each interrupt, then drops it;
	 * clearInstance lets getInstance build a fresh manager with a new thread.
	 */
	public void stopDownloads() {
		downloader.halt();
		boolean retry = true;
		while (retry) {
			try {
				downloader.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		downloader = null;
	}

}
