/*
 * Keeps three caches under the instance lock: configurations fetched with TargetConfigTask,
 * bitmaps decoded on one background thread, and model paths reported by DownloaderManager. Each
 * load records generation when it starts and stores its result only if handleRescan has not bumped
 * it since, so late results cannot refill cleared maps. Config fetches are de-duplicated through
 * pendingConfigs, and each stored config dispatches EVENT_DOWNLOAD_FINISH. Readers poll the
 * getters, which return null until a load lands.
 */
package com.alibaba.ailabs.ar.result.track;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.ailabs.ar.androidar.target.ITargetConfigCallback;
import com.alibaba.ailabs.ar.androidar.target.TargetConfigTask;
import com.alibaba.ailabs.ar.core.ArStateMachine;
import com.alibaba.ailabs.ar.core.TrackLoop;
import com.alibaba.ailabs.ar.download.DownloaderManager;
import com.alibaba.ailabs.ar.request.TopCommonHelper;
import com.alibaba.ailabs.ar.scene.ShowObject;
import com.alibaba.ailabs.ar.target.TargetObject;
import com.alibaba.ailabs.ar.utils.ArLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Loads what the recognised targets show: each target's configuration, the bitmaps of its images,
 * texts and buttons (cached as files under the target cache) and its model files.
 */
public class TrackContentManager {
    private static final String TAG = TrackContentManager.class.getSimpleName();

    /**
     * <targetCache>/content, created lazily by fetch.
     */
    private final File contentDir;
    /**
     * Names with a fetch in flight. The callback also uses membership to decide whether an answer
     * is still wanted.
     */
    private final Set<String> pendingConfigs = new HashSet<>();
    private final Map<String, TargetObject> configs = new HashMap<>();
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    private final Map<String, String> modelPaths = new HashMap<>();
    /** Bumped by handleRescan, so loads started before it are dropped when they finish. */
    private int generation = 0;
    /**
     * A single thread, so images load one at a time in the order they were asked for.
     */
    private final ExecutorService imageLoader = Executors.newSingleThreadExecutor();

    private final ITargetConfigCallback configCallback = new ITargetConfigCallback() {
        @Override
        public void onResult(boolean status, String targetName, JSONObject json) {
            synchronized (TrackContentManager.this) {
                // remove returns false once handleRescan has cleared the set, so an answer to a
                // fetch started before the rescan is dropped.
                if (!pendingConfigs.remove(targetName)) {
                    return;
                }
                // The name has already left pendingConfigs here, so a failed fetch is retried on
                // the next updateConfigTask.
                if (!status || json == null) {
                    ArLog.e(TAG, "no config for " + targetName);
                    return;
                }
                TargetObject targetObject = new TargetObject(targetName);
                // optInt gives 0 when the JSON has no width or height.
                targetObject.setJsonObject(json, json.optInt("width"), json.optInt("height"));
                configs.put(targetName, targetObject);
            }
            // Dispatched outside the lock, and only when a config was stored.
            ArStateMachine.getInstance().dispatch(ArStateMachine.EVENT_DOWNLOAD_FINISH);
        }
    };

    public TrackContentManager(String targetCache) {
        contentDir = new File(targetCache, "content");
    }

    /**
     * Fetches a target's configuration (an AR target or a 3D object, by TrackLoop's track type)
     * unless it is already pending or known.
     */
    public synchronized void updateConfigTask(String targetName, int type) {
        // Keeps a name from being fetched twice at once, or again once it is known.
        if (pendingConfigs.contains(targetName) || configs.containsKey(targetName)) {
            return;
        }
        // Example: TRACK_TYPE_3D gives TARGET_3D_CONFIG_URL + name, and any other type gives
        // TARGET_AR_CONFIG_URL + name. The name is appended unencoded.
        String url = (type == TrackLoop.TRACK_TYPE_3D ? TopCommonHelper.getInstance().TARGET_3D_CONFIG_URL
                : TopCommonHelper.getInstance().TARGET_AR_CONFIG_URL) + targetName;
        // Marked before execute, so a repeat call in between returns at the check above.
        pendingConfigs.add(targetName);
        new TargetConfigTask(configCallback, targetName).execute(url);
    }

    public synchronized TargetObject getTargetConfig(String targetName) {
        return configs.get(targetName);
    }

    /**
     * Starts loading what each object shows: the bitmap of images, texts and buttons, the file of
     * models. Video and audio are loaded by their players.
     */
    public void updateShowObjects(String targetName, Map<String, ShowObject> showObjects) {
        // A null map does nothing, and an empty one loops zero times.
        if (showObjects == null) {
            return;
        }
        for (final ShowObject showObject : showObjects.values()) {
            // This id is the key that getBitmap and getModelPath take.
            final String id = showObject.getShowObjectID();
            switch (showObject.type) {
                case ShowObject.TYPE_OBJECT_IMAGE:
                case ShowObject.TYPE_OBJECT_TEXT:
                case ShowObject.TYPE_OBJECT_BUTTON:
                    loadBitmap(id, showObject.imgUrl);
                    break;
                case ShowObject.TYPE_OBJECT_3D:
                    // Captured here and compared when the download completes.
                    final int started = generation;
                    DownloaderManager.getInstance().startDownload(id, showObject.sourceUrl, new ModelListener() {
                        @Override
                        public void onCompleted(boolean fromCache, long elapsed, String bizId, String path) {
                            synchronized (TrackContentManager.this) {
                                // A download that completes after handleRescan is not recorded.
                                if (started == generation) {
                                    modelPaths.put(id, path);
                                }
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    private void loadBitmap(final String id, final String url) {
        // Without a URL nothing is loaded, and getBitmap keeps returning null for this id.
        if (url == null || url.isEmpty()) {
            return;
        }
        final int started = generation;
        imageLoader.execute(new Runnable() {
            @Override
            public void run() {
                // The name is the hex of url.hashCode(), "_", then the text after the last '/'.
                // For ".../a/b.png" that gives "<hex>_b.png". With no '/', lastIndexOf is -1, so
                // the whole URL is used.
                File file = new File(contentDir, Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf('/') + 1));
                try {
                    // An existing file is reused without network, so cached images survive
                    // handleRescan.
                    if (!file.exists()) {
                        fetch(url, file);
                    }
                    // decodeFile returns null for an undecodable file, and then nothing is stored.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    synchronized (TrackContentManager.this) {
                        if (bitmap != null && started == generation) {
                            bitmaps.put(id, bitmap);
                        }
                    }
                } catch (Exception e) {
                    ArLog.e(TAG, "image " + url + ": " + e);
                    // Removes the kept file, so the next load downloads it again.
                    file.delete();
                }
            }
        });
    }

    private void fetch(String url, File file) throws Exception {
        // mkdirs does nothing when the folder already exists.
        contentDir.mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            // The download goes to a .temp file and is renamed only when complete, so the
            // existence check above never sees a partial file.
            File temp = new File(file.getPath() + ".temp");
            FileOutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            // A failed rename throws, which loadBitmap catches and logs.
            if (!temp.renameTo(file)) {
                throw new java.io.IOException("cannot keep " + file);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The bitmap of an image, text or button, null until it is loaded. */
    public synchronized Bitmap getBitmap(String id) {
        return bitmaps.get(id);
    }

    /** The file of a model, null until it is downloaded. */
    public synchronized String getModelPath(String id) {
        return modelPaths.get(id);
    }

    /**
     * After a target is lost: forgets configurations and loaded content, so the next recognition
     * fetches them again.
     */
    public synchronized void handleRescan() {
        // Bumping generation invalidates in-flight image and model loads. Clearing pendingConfigs
        // makes late config answers return early in the callback.
        generation++;
        pendingConfigs.clear();
        configs.clear();
        bitmaps.clear();
        modelPaths.clear();
    }

    /**
     * Same as handleRescan.
     */
    public void clear() {
        handleRescan();
    }

    /** Only completion matters for a model: the other download events are ignored. */
    private abstract static class ModelListener implements DownloaderManager.DownloadListener {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long finished, long total) {
        }

        @Override
        public void onPaused(boolean isNetworkLimit) {
        }

        @Override
        public void onCanceled() {
        }

        /**
         * Only logged. No path is stored, so getModelPath stays null for that id.
         */
        @Override
        public void onError(int code, String message) {
            ArLog.e(TAG, "model download: " + code + " " + message);
        }
    }
}
