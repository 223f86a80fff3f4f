/*
 * Wraps the DLFactory download queue behind a lazily created singleton. init must run first: it
 * initialises DLFactory and keeps a weak Context and the cache directory, and each startDownload
 * refuses to run once that Context is gone. Every startDownload builds a Request named after the
 * URL's last path segment in that directory, adapts the library's ILoaderListener to a
 * DownloadListener, and reports cachePath/name as the file path on completion. Only the variant
 * taking an id also echoes each event, keyed by URL, to the UpdateCallback set through the
 * two-argument init.
 */
package com.alibaba.ailabs.ar.download;

import android.content.Context;
import android.util.Log;

import com.alibaba.ailabs.ar.utils.ScreenUtils;
import com.taobao.downloader.api.DLFactory;
import com.taobao.downloader.api.Request;
import com.taobao.downloader.inner.ILoaderListener;

import java.lang.ref.WeakReference;

public class DownloaderManager {

	/**
	 * App-wide observer for id-based downloads; the URL tells which download each event belongs
	 * to.
	 */
	public interface UpdateCallback {
		public void onStart(String url);

		public void onProgress(String url, long finished, long total);

		public void onPaused(String url, boolean isNetworkLimit);

		public void onCompleted(String url, boolean fromCache, long elapsed, String bizId, String path);

		public void onCanceled(String url);

		public void onError(String url, int code, String message);
	}

	/**
	 * Per-download listener; passing null just skips every event.
	 */
	public interface DownloadListener {

		public void onStart();

		public void onProgress(long finished, long total);

		public void onPaused(boolean isNetworkLimit);

		public void onCompleted(boolean fromCache, long elapsed, String bizId, String path);

		public void onCanceled();

		public void onError(int code, String message);
	}

	private static final String TAG = DownloaderManager.class.getSimpleName();
	private static DownloaderManager INSTANCE = null;
	/**
	 * Weak, so the singleton does not keep the Context alive; once it is collected, startDownload
	 * does nothing until init runs again.
	 */
	private WeakReference<Context> context = null;
	/**
	 * Also weak; if the callback object is collected, events are simply not forwarded to it.
	 */
	private WeakReference<UpdateCallback> updateCallback = null;
	private String cachePath = null;

	/**
	 * Synchronized so concurrent first calls share one instance.
	 */
	public static synchronized DownloaderManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DownloaderManager();
		}
		return INSTANCE;
	}

	/**
	 * Leaves any UpdateCallback from an earlier two-argument init in place.
	 */
	public void init(Context context) {
		DLFactory.getInstance().init(context);
		this.context = new WeakReference<>(context);
		this.cachePath = ScreenUtils.getCachePath(context);
	}

	/**
	 * Replaces the context, the cache path and the UpdateCallback.
	 */
	public void init(Context context, UpdateCallback updateCallback) {
		DLFactory.getInstance().init(context);
		this.updateCallback = new WeakReference<>(updateCallback);
		this.context = new WeakReference<>(context);
		this.cachePath = ScreenUtils.getCachePath(context);
	}

	/**
	 * Logs and returns when init has not run; otherwise it queues the request and returns without
	 * waiting for the download.
	 */
	public void startDownload(String url, DownloadListener listener) {
		if (context == null || context.get() == null) {
			Log.e(TAG, "DownloaderManager.getInstance().init(Context) should be called before startDownload().");
			return;
		}
		final Request request = new Request();
		request.url = url;
		// Files with the same last URL segment get the same name in the cache directory; e.g.
		// x/a/model.zip and y/b/model.zip both become model.zip.
		request.name = getLastNameFromUrl(url);
		request.cachePath = cachePath;
		request.listener = new ILoaderListener() {
			@Override
			public void onStart() {
				if (listener != null) {
					listener.onStart();
				}
			}

			@Override
			public void onProgress(long finished, long total) {
				if (listener != null) {
					listener.onProgress(finished, total);
				}
			}

			@Override
			public void onCompleted(boolean fromCache, long elapsed) {
				if (listener != null) {
					// The reported path joins the cache path and the file name with '/', e.g.
					// cache/model.zip.
					listener.onCompleted(fromCache, elapsed, request.bizId, request.cachePath + '/' + request.name);
				}
			}

			@Override
			public void onPaused(boolean isNetworkLimit) {
				if (listener != null) {
					listener.onPaused(isNetworkLimit);
				}
			}

			@Override
			public void onCanceled() {
				if (listener != null) {
					listener.onCanceled();
				}
			}

			@Override
			public void onError(int code, String message) {
				if (listener != null) {
					listener.onError(code, message);
				}
			}
		};
		// From here on, all progress arrives through the listener set above.
		DLFactory.getInstance().getRequestQueue().add(request);
	}

	/**
	 * Same as the two-argument form, but it also sets md5 on the request.
	 */
	public void startDownload(String url, DownloadListener listener, String md5) {
		if (context == null || context.get() == null) {
			Log.e(TAG, "DownloaderManager.getInstance().init(Context) should be called before startDownload().");
			return;
		}
		final Request request = new Request();
		request.url = url;
		request.name = getLastNameFromUrl(url);
		request.md5 = md5;
		request.cachePath = cachePath;
		request.listener = new ILoaderListener() {
			@Override
			public void onStart() {
				if (listener != null) {
					listener.onStart();
				}
			}

			@Override
			public void onProgress(long finished, long total) {
				if (listener != null) {
					listener.onProgress(finished, total);
				}
			}

			@Override
			public void onCompleted(boolean fromCache, long elapsed) {
				if (listener != null) {
					listener.onCompleted(fromCache, elapsed, request.bizId, request.cachePath + '/' + request.name);
				}
			}

			@Override
			public void onPaused(boolean isNetworkLimit) {
				if (listener != null) {
					listener.onPaused(isNetworkLimit);
				}
			}

			@Override
			public void onCanceled() {
				if (listener != null) {
					listener.onCanceled();
				}
			}

			@Override
			public void onError(int code, String message) {
				if (listener != null) {
					listener.onError(code, message);
				}
			}
		};
		DLFactory.getInstance().getRequestQueue().add(request);
	}

	/**
	 * The only variant that sets bizId and reports to the UpdateCallback; each event goes to the
	 * per-download listener first, then to the callback.
	 */
	public void startDownload(String id, String url, final DownloadListener downloadListener) {
		if (context == null || context.get() == null) {
			Log.e(TAG, "DownloaderManager.getInstance().init(Context) should be called before startDownload().");
			return;
		}
		final Request request = new Request();
		request.bizId = id;
		request.url = url;
		request.name = getLastNameFromUrl(url);
		request.cachePath = cachePath;
		request.listener = new ILoaderListener() {
			@Override
			public void onStart() {
				if (downloadListener != null) {
					downloadListener.onStart();
				}
				// Checked on every event because the weakly held callback may be collected
				// mid-download.
				if (updateCallback != null && updateCallback.get() != null) {
					updateCallback.get().onStart(request.url);
				}
			}

			@Override
			public void onProgress(long finished, long total) {
				if (downloadListener != null) {
					downloadListener.onProgress(finished, total);
				}
				if (updateCallback != null && updateCallback.get() != null) {
					updateCallback.get().onProgress(request.url, finished, total);
				}
			}

			@Override
			public void onCompleted(boolean fromCache, long elapsed) {
				if (downloadListener != null) {
					downloadListener.onCompleted(fromCache, elapsed, request.bizId, request.cachePath + '/' + request.name);
				}
				if (updateCallback != null && updateCallback.get() != null) {
					updateCallback.get().onCompleted(request.url, fromCache, elapsed, request.bizId, request.cachePath + '/' + request.name);
				}
			}

			@Override
			public void onPaused(boolean isNetworkLimit) {
				if (downloadListener != null) {
					downloadListener.onPaused(isNetworkLimit);
				}
				if (updateCallback != null && updateCallback.get() != null) {
					updateCallback.get().onPaused(request.url, isNetworkLimit);
				}
			}

			@Override
			public void onCanceled() {
				if (downloadListener != null) {
					downloadListener.onCanceled();
				}
				if (updateCallback != null && updateCallback.get() != null) {
					updateCallback.get().onCanceled(request.url);
				}
			}

			@Override
			public void onError(int code, String message) {
				if (downloadListener != null) {
					downloadListener.onError(code, message);
				}
				if (updateCallback != null && updateCallback.get() != null) {
					updateCallback.get().onError(request.url, code, message);
				}
			}
		};
		DLFactory.getInstance().getRequestQueue().add(request);
	}

	/**
	 * Returns the text after the last '/', or an empty string for null or empty input.
	 */
	public String getLastNameFromUrl(String url) {
		String name = "";
		if (url != null && !"".equals(url)) {
			// split drops trailing empty strings, so a trailing slash yields the segment before it
			// (a/b/ gives b); query text stays attached (a/m.zip?v=1 gives m.zip?v=1).
			String[] strings = url.split("/");
			int length = strings.length - 1;
			Log.i(TAG, "getLastNameFromUrl: " + strings.length + ", " + strings[strings.length - 1]);
			name = strings[length];
		}
		return name;
	}

}
