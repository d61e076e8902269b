/*
 * Loads images and textures on two background threads. Each request first goes to a disk worker,
 * which tries bundled resources and then the cache directory. A task the disk cannot serve within
 * its retries restarts on an HTTP worker, which downloads the file, writes it to the cache and
 * decodes it. Each worker keeps a URL-keyed map of pending tasks, sleeps on it until the earliest
 * task is due, and retries failures with doubling intervals. Loaded images go to the image
 * delegate on the UI thread, and textures to the texture delegate on the GL thread.
 */
package com.belratix.base.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;
import com.belratix.dolphin.model.GameContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageLoader {
	private static ImageLoader instance = null;
	
	/**
	 * addTask treats any type other than IMAGE as TEXTURE.
	 */
	public static final int IMAGE = 1;
	public static final int TEXTURE = 2;
	
	public static interface ImageDelegate {
		public void imageLoaded(String url, Drawable drawable);
	}
	
	public static interface TextureDelegate {
		public void textureLoaded(String url, short[] pixels, PixelBufferBitMask mask, PixelBuffer.Header header);
	}
	
	/**
	 * There is one listener of each kind, and setting one replaces the previous. The worker checks
	 * the listener again on the target thread, so clearing it also drops results already posted.
	 */
	ImageDelegate imageLoadDelegate;
	TextureDelegate textureLoadDelegate;
	private DiskImageLoadingWorker diskImageLoadingWorker;
	private HttpImageLoadingWorker httpImageLoadingWorker;
	
	/**
	 * Created lazily on first call, so every caller shares the same workers and delegates.
	 */
	public static ImageLoader instance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}
	
	/**
	 * Only queued tasks are dropped. A task that a worker has already taken out for loading still
	 * completes and reports its result.
	 */
	public void clearTasks() {
		if (httpImageLoadingWorker != null) {
			httpImageLoadingWorker.clearTasks();
		}
		
		if (diskImageLoadingWorker != null) {
			diskImageLoadingWorker.clearTasks();
		}
	}
	
	public void setLoadImageDelegate(ImageDelegate delegate) {
		this.imageLoadDelegate = delegate;
	}
	
	public void setLoadTextureDelegate(TextureDelegate delegate) {
		this.textureLoadDelegate = delegate;
	}
	
	/**
	 * Every request starts on the disk worker. A URL already queued there is not added twice (see
	 * ImageLoadingWorker.start).
	 */
	public void addTask(String url, String filename, int type) {
		Task task;
		
		if (type == IMAGE) {
			task = new ImageTask(url, filename);
		}
		else {
			task = new TextureTask(url, filename);
		}

		loadFromDisk(task);
	}

	// Disk and HTTP workers
	
	protected void loadFromDisk(Task task) {
		if (diskImageLoadingWorker == null) {
			diskImageLoadingWorker = new DiskImageLoadingWorker(this);
			diskImageLoadingWorker.start();
		}
		
		diskImageLoadingWorker.start(task);
	}
	
	protected void loadFromInternet(Task task) {
		if (httpImageLoadingWorker == null) {
			httpImageLoadingWorker = new HttpImageLoadingWorker(this);
			httpImageLoadingWorker.start();
		}
		
		httpImageLoadingWorker.start(task);
	}
	
	/**
	 * retries counts failed attempts, interval is the current back-off in ms, and nextLoadTime is
	 * the earliest wall-clock ms for the next attempt. init resets all three so the same task can
	 * be reused on the HTTP worker.
	 */
	private static class Task {
		protected String url;
		protected String fileName;
		protected int retries;
		protected long interval;
		protected long nextLoadTime;
		protected int type;

		Task(String url, String fileName) {
			this.url = url;
			this.fileName = fileName;
			init();
		}
		
		public String toString() {
			return (type == IMAGE ? "image:" : "texture:") + url;
		}
		
		protected void init() {
			retries = 0;
			interval = 0;
			nextLoadTime = System.currentTimeMillis();
		}
	}
	
	static class ImageTask extends Task {
		protected Drawable image;
		
		ImageTask(String url, String fileName) {
			super(url, fileName);
			type = IMAGE;
		}
	}
	
	static class TextureTask extends Task {
		protected PixelBufferBitMask mask;
		protected short[] pixels;
		protected PixelBuffer.Header header;

		TextureTask(String url, String fileName) {
			super(url, fileName);
			type = TEXTURE;
		}
	}
	
	/**
	 * HTTP back-off starts at 5 s with 5 retries. Disk back-off starts at 20 ms with 3 retries.
	 */
	private static final long initHttpInterval = 5 * 1000L;
	private static final long initDiskInterval = 20L;
	private static final int maxHttpRetries = 5;
	private static final int maxDiskRetries = 3;
	
	private static class DiskImageLoadingWorker extends ImageLoadingWorker {
		DiskImageLoadingWorker(ImageLoader imageLoader) {
			super(imageLoader);
		}
		
		@Override
		protected int getMaxRetries() {
			return maxDiskRetries;
		}
		
		@Override
		protected long getInitRetryInterval() {
			return initDiskInterval;
		} 
		
		@Override
		protected boolean loadImage(ImageTask task) {
			if (task.fileName.startsWith("thumb") ||
				task.fileName.startsWith("category") ||
				task.fileName.startsWith("header") ||
				task.fileName.startsWith("notice") ||
				task.fileName.startsWith("tab") ||
				GameContext.instance().contentCdnVersion.equals("1020")) {
				
				// use the image bundled with the app, if there is one
				task.interval = initDiskInterval;
				// getIdentifier returns 0 when nothing matches, so id > 0 means a bundled drawable
				// exists. Because interval was just set to 20 ms, a failure after this point waits
				// 40 ms rather than 20.
				int id = ImageUtil.getResourceIdByName(task.fileName);
				if (id > 0) {
					task.image = AppBase.instance().getResources().getDrawable(id);
					return true;
				}
			}

			File f = ImageUtil.getFileForFullUrl(task.url);
			if (f.exists() && f.canRead()) {
				try {
					FileInputStream is = new FileInputStream(f);
					// A decode failure, including a null bitmap, lands in the empty catch. It
					// returns false without raising retries, so the cached file is retried with
					// back-off.
					Bitmap img = BitmapFactory.decodeStream(is);
					is.close();
					img.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					task.image = new BitmapDrawable(img);
					return true;
				}
				catch (Exception ex) {
				}
			}
			else {
				// There is no cached file to wait for, so retries jump to the maximum and
				// reschedule passes the task on to the HTTP worker at once.
				task.retries = getMaxRetries();
			}
			
			return false;
		}
		
		@Override
		protected boolean loadTexture(TextureTask task) {
			// mask and header are allocated once per task and reused across retries. The reader
			// fills them along with the pixels.
			if (task.mask == null) {
				task.mask = new PixelBufferBitMask();
			}
			if (task.header == null) {
				task.header = new PixelBuffer.Header();
			}

			// Only when the content version equals this fixed value is the texture first read from
			// app resources by file name.
			if (GameContext.instance().contentCdnVersion.equals("1020")) {
				task.pixels = PixelBuffer.readS8i16FromResource(task.fileName, task.mask, task.header);
				if (task.pixels != null) {
					return true;
				}
			}

			File f = ImageUtil.getFileForFullUrl(task.url);
			if (f.exists() && f.canRead()) {
				task.pixels = PixelBuffer.readS8i16FromFile(task.fileName, task.mask, task.header);
				if (task.pixels != null) {
					return true;
				}
			}
			else {
				// As with images, a missing cache file sends the task straight to the HTTP worker.
				task.retries = getMaxRetries();
			}
			
			return false;
		}
	}
	
	private static class HttpImageLoadingWorker extends ImageLoadingWorker {
		/**
		 * All HTTP loads share one client, and the worker thread issues one request at a time.
		 */
		private static final HttpClient httpClient = new DefaultHttpClient();

		HttpImageLoadingWorker(ImageLoader imageLoader) {
			super(imageLoader);
		}
		
		@Override
		protected int getMaxRetries() {
			return maxHttpRetries;
		}
		
		@Override
		protected long getInitRetryInterval() {
			return initHttpInterval;
		} 

		@Override
		protected boolean loadImage(ImageTask task) {
			HttpEntity entity = null;
			try {
				HttpGet httpGet = new HttpGet(task.url);
				HttpResponse res = httpClient.execute(httpGet);
				entity = res.getEntity();
				StatusLine status = res.getStatusLine();
				// A missing entity or any status other than 200 falls through to return false,
				// which counts as a failed attempt.
				if (entity != null && status != null && status.getStatusCode() == HttpStatus.SC_OK) {
					BufferedInputStream buf = new BufferedInputStream(entity.getContent());
					Bitmap img = BitmapFactory.decodeStream(buf);
					if (img != null) {
						img.setDensity(DisplayMetrics.DENSITY_DEFAULT);
	
						File f = ImageUtil.getFileForFullUrl(task.url);
	
						// Writing the cache is best effort. The decoded image is returned even if
						// the file cannot be written.
						if ((f.exists() || f.createNewFile()) && f.canWrite()) {
							FileOutputStream os;
							try {
								os = new FileOutputStream(f);
								// The file is always stored as PNG. PNG is lossless, so the
								// quality argument has no effect. The disk loader lets
								// BitmapFactory detect the format.
								img.compress(Bitmap.CompressFormat.PNG, 100, os);
								os.close();
							}
							catch (Exception ex) {
								// Do nothing
							}
						}
	
						task.image = new BitmapDrawable(img);
						return true;
					}
				}
			}
			catch (ClientProtocolException e) {
				Log.e("Storm8", "", e);
			}
			catch (IllegalStateException e) {
				Log.e("Storm8", "", e);
			}
			catch (UnknownHostException e) {
				Log.e("Storm8", "", e);
			}
			catch (NoRouteToHostException e) {
				Log.e("Storm8", "", e);
			}
			catch (IOException e) {
				Log.d("Storm8", "Loading texture \"" + task.url + "\" from server error:" + e.getMessage(), e);
			}
			finally {
				// The shared client's connection is free for the next request only once the body
				// is read to its end.
				try { EntityUtils.consume(entity); } catch (IOException e) { }
			}
			return false;
		}
		
		@Override
		protected boolean loadTexture(TextureTask task) {
			if (task.mask == null) {
				task.mask = new PixelBufferBitMask();
			}

			if (task.header == null) {
				task.header = new PixelBuffer.Header();
			}
			
			HttpEntity entity = null;
			try {
				HttpGet httpGet = new HttpGet(task.url);
				HttpResponse res = httpClient.execute(httpGet);
				entity = res.getEntity();
				StatusLine status = res.getStatusLine();
				if (entity != null && status != null && status.getStatusCode() == HttpStatus.SC_OK) {
					// The raw bytes are copied to the cache file and then parsed from that file,
					// so fresh and cached textures go through the same reader.
					DataInputStream  buf = new DataInputStream(new BufferedInputStream(entity.getContent()));
					
					File f = ImageUtil.getFileForFullUrl(task.url);

					if ((f.exists() || f.createNewFile()) && f.canWrite()) {
						DataOutputStream os;
						os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
						
		                // The copy is byte by byte and ends at EOFException. Any other read error
		                // drops the partial file and fails the load.
		                try {
		                    while (true) {
		                        os.writeByte(buf.readByte());
		                    }
		                }
		                catch (EOFException ex) {
		                    // end of stream reached, copy is complete
		                }
		                catch (IOException ex) {
		                    os.close();
		                    f.delete();
		                    throw ex;
		                }
		                try {
		                    os.flush();
		                } finally {
		                    buf.close();
		                    os.close();
		                }
						
						// If parsing fails after a full download, the task is retried and the next
						// attempt downloads the file again.
						task.pixels = PixelBuffer.readS8i16FromFile(task.fileName, task.mask, task.header);
						if (task.pixels != null) {
							return true;
						}
					}
				}
			}
			catch (ClientProtocolException e) {
				Log.e("Storm8", "", e);
			}
			catch (IllegalStateException e) {
				Log.e("Storm8", "", e);
			}
			catch (UnknownHostException e) {
				Log.e("Storm8", "", e);
			}
			catch (NoRouteToHostException e) {
				Log.e("Storm8", "", e);
			}
			catch (IOException e) {
				Log.d("Storm8", "Loading texture \"" + task.url + "\" from server error:" + e.getMessage(), e);
			}
			finally {
				// The shared client's connection is free for the next request only once the body
				// is read to its end.
				try { EntityUtils.consume(entity); } catch (IOException e) { }
			}
			return false;
		}
		
		/**
		 * Writes the request method, the response headers and the status code to the debug log.
		 * Any exception while reading them is ignored.
		 */
		@SuppressWarnings("unused")
		private void logApi(HttpUriRequest request, HttpResponse response) {
			try {
				Log.d("Storm8", "Fetch image Connection Info:");
				Log.d("Storm8", "  request method: " + request.getMethod());
				
				Log.d("Storm8", "  header:");
				Header[] headers = response.getAllHeaders();
				if (headers != null) {
					for (Header header : headers) {
						Log.d("Storm8", "    " + header.getName() + ": " + header.getValue());
					}
				}
				StatusLine status = response.getStatusLine();
				if (status != null) {
					Log.d("Storm8", "  status:" + status.getStatusCode());
				}
			}
			catch (Exception e) {				
				// do nothing
			}
		}
	}
	
	/**
	 * The tasks map is both the queue and the monitor. start, end, clearTasks and run lock it, and
	 * getNextTask expects its caller to hold that lock, as run does.
	 */
	abstract static class ImageLoadingWorker extends Thread {
		protected HashMap<String, Task> tasks;
		protected ImageLoader imageLoader;
		
		ImageLoadingWorker(ImageLoader imageLoader) {
			this.tasks = new HashMap<String, Task>();
			this.imageLoader = imageLoader;
		}

		/**
		 * A new URL is queued. For an image URL already queued, the existing task is pulled
		 * earlier by bump; a duplicate texture request is ignored. notify wakes run so it re-picks
		 * the earliest task.
		 */
		protected void start(Task task) {
			synchronized (tasks) {	
				Task t = tasks.get(task.url);
				if (t == null) {
					tasks.put(task.url, task);
				}
				else {
					if (task.type == IMAGE) {
						bump(t);
					}
				}
				
				tasks.notify();
			}
		}		
		
		protected void end(Task task) {
			synchronized (tasks) {	
				tasks.remove(task.url);
			}
		}
		
		/**
		 * A linear scan returns the task with the smallest nextLoadTime, or null when the map is
		 * empty. Ties go to whichever entry the HashMap iterates first.
		 */
		protected Task getNextTask() {
			Task result = null;
			Iterator<Map.Entry<String, Task>> it = tasks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Task> entry = it.next();
				Task t = entry.getValue(); 
				if (result == null || t.nextLoadTime < result.nextLoadTime) {
					result = t;
				}
			}
			
			return result;
		}
		
		/**
		 * Example for HTTP: intervals go 0→5 s, 5→10 s and so on. At retries == 5 the task is
		 * removed instead, and the disk worker's goes on to the HTTP worker.
		 */
		protected void reschedule(Task task) {
			if (task.retries == getMaxRetries()) {
				end(task);
				// A task the disk could not serve starts afresh on the HTTP worker.
				if (this == imageLoader.diskImageLoadingWorker) {
					task.init();
					imageLoader.loadFromInternet(task);
				}
			}
			else {
				long init = getInitRetryInterval();
				// The check comes before the increment, so a task gets maxRetries + 1 attempts.
				// Disk example: intervals 20, 40 and 80 ms with retries 1 to 3, and a fourth
				// failure ends the task. A loader that sets retries to the maximum makes the next
				// call end the task at once.
				task.interval = (task.interval < init) ? init : 2 * task.interval;
				task.retries++;
				task.nextLoadTime = System.currentTimeMillis() + task.interval;
			}
		}
		
		/**
		 * Worked HTTP example: with interval 20 s and nextLoadTime T, the interval becomes 10 s
		 * and nextLoadTime becomes T − 10 s. A fresh task has interval 0, so its time does not
		 * move.
		 */
		protected void bump(Task task) {
			if (task.interval > getInitRetryInterval()) {
				task.interval = task.interval / 2;
			}

			task.nextLoadTime = task.nextLoadTime - task.interval;
		}
		
		protected abstract int getMaxRetries();
		protected abstract long getInitRetryInterval();
		protected abstract boolean loadImage(ImageTask task);
		protected abstract boolean loadTexture(TextureTask task);
		
		protected void clearTasks() {
			synchronized (tasks) {	
				tasks.clear();
			}
		}
		
		/**
		 * With no task, the thread waits until start notifies it. Otherwise, if the earliest task
		 * is 10 ms or more away, it waits that long and then re-picks, since a new or bumped task
		 * may now come first. A task still not due within 10 ms is dropped for this pass. Loading
		 * runs outside the lock, so start and clearTasks never wait on I/O.
		 */
		@Override
		public void run() {
			while (true) {
				Task task;
				synchronized (tasks) {
					task = getNextTask();
					long currentTime = System.currentTimeMillis();
					if (task == null) {
						try {
							tasks.wait();
						}
						catch (InterruptedException e) {
							// do nothing
						}
					}
					else {
						long diff = task.nextLoadTime - currentTime;  
						if (diff >= 10) {
							try {
								tasks.wait(task.nextLoadTime - currentTime);
								task = getNextTask();
							}
							catch (InterruptedException e) {
								// do nothing	
							}
						}
					}
					
					if (task != null && (task.nextLoadTime - System.currentTimeMillis()) >= 10) {
						task = null;
					}
				}

				if (task != null) {
					if (load(task)) {
						// The delegate is checked here and again inside the Runnable, because it
						// may be changed between posting and running.
						if (task.type == IMAGE && imageLoader.imageLoadDelegate != null) {
							final ImageTask imageTask = (ImageTask) task;
							AppBase.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (imageLoader.imageLoadDelegate != null)
										imageLoader.imageLoadDelegate.imageLoaded(imageTask.url, imageTask.image);
								}
							});
						}
						else if (task.type == TEXTURE && imageLoader.textureLoadDelegate != null) {
							final TextureTask textureTask = (TextureTask) task;
							AppBase.runOnGLThread(new Runnable() {
								@Override
								public void run() {		
									if (imageLoader.textureLoadDelegate != null)
										imageLoader.textureLoadDelegate.textureLoaded(textureTask.url,
											textureTask.pixels, textureTask.mask, textureTask.header);
								}
							});
						}
	
						// The task stays in the map while it loads, so a duplicate request for its
						// URL bumps it instead of queueing a second load.
						synchronized (tasks) {	
							tasks.remove(task.url);
						}
					}
					else {
						// reschedule does not remove the task, so it stays queued with a later
						// nextLoadTime until it reaches the retry limit.
						reschedule(task);
					}
				}
			}
		}

		//load image or texture from disk or http
		protected boolean load(Task task) {
			// type is set by the subclass constructor, so each cast matches the task's real class.
			if (task.type == IMAGE) {
				return loadImage((ImageTask) task);
			}
			return loadTexture((TextureTask) task);
		}
	}
	
	
}
