/*
 * Background worker that takes download tasks from a bounded queue, saves each URL's body as a
 * file under the save directory, and reports progress, completion or errors to an optional
 * listener. Call setSaveDir before start, because with no directory every task is skipped without
 * any callback. start sets the running flag before the thread begins. halt clears that flag, which
 * ends both the queue loop and any copy in progress. The thread exits the first time it finds the
 * queue empty, so tasks must be queued before start.
 */
package com.synotix.blobrain;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

public class DownloadThread extends Thread {
	private ArrayBlockingQueue<DownloadTask> queue = new ArrayBlockingQueue<DownloadTask>(8);

	private volatile boolean running;
	private DownloadListener listener;
	
	private String saveDir;
	
	private void download(String urlString) {
		int progress, read, bytesWritten;
		String error;
		
		HttpURLConnection httpConnection;
		FileOutputStream fos;
		File file;
		InputStream urlStream;
		
		bytesWritten = 0;
		
		error = null;
		
		if (saveDir != null) {
			try {
				URL url = new URL(urlString);
				// From here on urlString holds the local file name, so progress, completion and
				// later errors report that name. A malformed URL fails before this line and
				// reports the original string.
				urlString = BitmapUtils.fileName(urlString);
				
				httpConnection = (HttpURLConnection)url.openConnection();
				httpConnection.setRequestMethod("GET");
				httpConnection.setDoOutput(false);
				httpConnection.connect();

				urlStream = httpConnection.getInputStream();
				int expectedBytes = httpConnection.getContentLength();
				
				file = new File(saveDir, urlString);
				
				fos = new FileOutputStream(file);
				
				byte[] buf = new byte[4096];
			
				int j = 0;
				while (this.running && (read = urlStream.read(buf)) > 0 ) {
					fos.write(buf, 0, read);
					bytesWritten += read;
					j++;
					// report progress every 64 chunks
					if ((j & 0x3f) == 0) {
						// Percent of the announced content length, for example 262144 of 524288
						// bytes gives 50; the long cast keeps the multiplication by 100 from
						// overflowing int for large files.
						progress = (int) ((long) bytesWritten * 100 / expectedBytes);
						if (this.listener != null) {
							this.listener.onProgress(urlString, progress);
						}
					}
				}

				fos.close();
				urlStream.close();
				httpConnection.disconnect();
				
				// A halt or a short body leaves the byte count below the content length, so the
				// partial file is deleted and no completion callback fires.
				if (bytesWritten != expectedBytes) {
					Log.d("BLOBRAIN", urlString + " download interrupted at " + bytesWritten);
					if (file.delete()) {
						Log.d("BLOBRAIN", urlString + " partial file deleted." );
					}
				}
				else {
					Log.d("BLOBRAIN", urlString + " downloaded." );
					if (this.listener != null) {
						this.listener.onComplete(urlString);
					}
				}
			} catch (MalformedURLException e) {
				error = e.toString();
				e.printStackTrace();
				Log.e("BLOBRAIN", error);
			} catch (IOException e) {
				error = e.toString();
				e.printStackTrace();
				Log.e("BLOBRAIN", error);
			} 
			if (error != null && listener != null) {
				listener.onError(urlString, error);
			}
		}
	}
	
	public long getQueuedSize() {
		long result;
		
		result = 0;
		Iterator<DownloadTask> it;
		DownloadTask task;
		it = this.queue.iterator();
		while (it.hasNext()) {
			task = it.next();
			// Only tasks still waiting are counted; the task being downloaded was already polled
			// out of the queue.
			result += task.expectedSize;
		}
		return result;
	}
	
	public void enqueue(DownloadTask dt) {
		// The queue holds at most 8 tasks, and add throws IllegalStateException when it is full.
		this.queue.add(dt);
	}
	
	public void setListener(DownloadListener l) {
		this.listener = l;
	}
	
	public void setSaveDir(String path) {
		this.saveDir = path;
	}
	
	
	public void halt() {
		this.running = false;
	}
	
	@Override
	public void run() {
		DownloadTask dt;
		while (this.running) {
			dt = this.queue.poll();
			// An empty queue ends the thread for good; tasks enqueued after this point are never
			// picked up.
			if (dt == null) {
				break;
			}
			else {
				this.download(dt.url);
			}
		}
	}
	
	@Override
	public void start() {
		this.running = true;
		super.start();
	}
}
