/*
 * Keeps, for each named cache file, a map from audio URLs to local copies, and drives helper
 * services through intents: FileDownloader fetches, AudioCacheSaver and AudioCacheLoader write and
 * read maps, and AudioCacheUpdater records downloads into a map that is no longer current. Results
 * come back as local broadcasts to four inner receivers registered in onCreate. These receivers
 * update the current AudioCacheMap and the shared fields savingFile, loadingFile, queuedUrls and
 * activeDownloads, and re-broadcast events to clients. Maps are shared by filename through a
 * static registry so helper services can reach them. A save is due when lastChangeTime is later
 * than lastSaveTime.
 */
package com.melmeza.anuelaa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance from onBind and can call the public
 * final methods directly; other callers send actions through onStartCommand.
 */
public class AudioCacheService extends Service implements ConnectionHolder
{

    private int activeDownloads;

    /**
     * Static registry of maps keyed by cache filename. It is created lazily by putCacheMap and no
     * code in this class clears it, so maps stay registered across service instances. Helper
     * services are handed only a filename and look the map up here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty keys are ignored. A non-null map is stored under the key and a null map
     * removes it, e.g. putCacheMap("a", null) drops the entry for "a". The first accepted call
     * creates the concurrent map.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if(key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown key, and before any putCacheMap call
     * has created the registry.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if(key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    public AudioCacheService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must be set first: the receivers below are registered on it, and every
        // broadcast helper sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        // Sets the static directory used by AudioCacheMap to an "audio" folder inside the app
        // cache directory. download creates the folder with mkdirs before each request.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance with badge, lights and vibration off, and hidden on the lock screen,
            // so the progress notification stays quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // cacheMap is normally already set by its field initialiser; it is only replaced here when
        // it has been cleared or is the EMPTY sentinel. statusListener is then attached so that
        // every status change reaches clients and stamps lastChangeTime.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so one instance never holds two registrations of the same receiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // An empty savingFile means no save is in progress; startSaving compares new
                // requests against this value.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // An empty loadingFile means no load is in progress; loadFile skips a request for
                // the name held here.
                loadingFile = "";
            }
        }

        // Receives the results of AudioCacheUpdater, which FileDownloaderReceiver starts for
        // downloads that finished under a file that is no longer current.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Starts a save of currentFile only when a status change has been stamped since the last
     * confirmed save. It runs from onDestroy and whenever activeDownloads drops to zero.
     */
    private void persistIfChanged() {
        if(isChanged()) {
            long now = System.currentTimeMillis();
            startSaving(currentFile, cacheMap);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before cacheMap is cleared so that no late broadcast reaches
        // a receiver that would use the cleared map.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set, because startSaving registers the map under
        // currentFile for the saver; the registry then keeps the map after this instance drops it.
        persistIfChanged();

        // Detaches both listeners so a map still held in the static registry no longer calls into
        // this destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.cacheListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets the flag "notfound_" plus the filename in the private "AudioCacheService" preferences;
     * preload checks it and skips flagged names. No code in this class clears the flag. Null or
     * empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Sends a cancel to FileDownloader only when the entry is QUEUED or DOWNLOADING; other states
     * are left alone. The outcome returns as a CANCELLED broadcast to FileDownloaderReceiver, and
     * currentFile in the extras lets that receiver treat it as the current file's download.
     */
    public final void cancelDownload(String path) {
        if(cacheMap != null && path != null && path.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(path);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", path);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond causing the service to be created and onCreate to
        // run.
        if(action.equals("com.example.player.AudioCache.action.START")) {
        } else if(action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty,
            // startSaving ignores the request.
            if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // ONLY_IF_CHANGED defaults to false, so a save runs unconditionally unless the caller
            // asks for it to run only when isChanged is true.
            if(!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveCache(filename);
            }
        } else if(action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // loadFile ignores an empty name and a name already being loaded.
            loadFile(filename);
        } else if(action.equals("com.example.player.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto the download parameters; the boolean result of
            // download is dropped here.
            download(intent.getStringExtra("com.example.player.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.example.player.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.example.player.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start or bind arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Attached to every map this service selects. Each status change stamps lastChangeTime, which
     * is what makes isChanged true and a later persist write the map, then broadcasts
     * STATUS_CHANGE with the state's enum name and the entry, and finally calls listener when one
     * is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            // forward this to our clients
            long now = System.currentTimeMillis();

            lastChangeTime = now;

            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", filename);
            broadcaster.sendBroadcast(intent);

            if(listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * A null filename throws and an empty one is ignored. With a map held there are three cases:
     * the same name returns at once; with a previous file, the old map is registered and saved
     * under that name and the new file is selected without merging; with no previous file, e.g.
     * currentFile "", the new file is selected with merge so entries gathered before any file was
     * chosen are kept.
     */
    public final void setCurrentFile(String filename) {
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFile)) {
                    return;
                } else if(currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    selectFile(filename, true);
                    return;
                }
            }
            // Also reached when cacheMap is null, in which case nothing is saved and nothing is
            // merged.
            selectFile(filename, false);
        }
    }

    /**
     * Without a registered map, a fresh map is made current, registered under the name, and
     * loadFile asks the loader to read the file. With one, its listeners are re-attached, since
     * onDestroy nulls them. When merge is set and the maps differ, the current map's entries are
     * merged into the registered map before it becomes current. currentFile is set last in both
     * cases.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        if(map == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            // When the loader's LOADED broadcast arrives for this file, selectFile runs again with
            // merge and takes whatever map is then registered under the name.
            loadFile(filename);
        } else {
            map.cacheListener = cacheListener;
            map.statusListener = statusListener;

            if(merge && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * The foreground notification and the progress updates use the same id, so each progress
     * notify replaces the foreground notification's content.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String CHANNEL_ID = "audio_cache";

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused. Callers only change content text and progress on this one builder, so
     * settings persist between builds; for example, download sets the text to "" but keeps the
     * progress bar from the last PROGRESS update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These delegates become no-ops once onDestroy has nulled cacheMap.
     */
    public final void updateProgress(String path, int progress) {
        if(cacheMap != null) {
            cacheMap.updateProgress(path, progress);
        }
    }

    public final void setStatus(String path, CacheItem.CacheState state) {
        if(cacheMap != null) {
            cacheMap.setStatus(path, state);
        }
    }

    public final void setNeedsSave(String path, boolean needsSave) {
        if(cacheMap != null) {
            cacheMap.setNeedsSave(path, needsSave);
        }
    }

    /**
     * Both timestamps start at 0, so this is false before any change. Example: a change at 5000 ms
     * after a save confirmed at 4000 ms gives true; the next SAVED sets lastSaveTime to the
     * receipt time, giving false until another status change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under the given name, which can differ from currentFile, e.g. when
     * setCurrentFile saves the old file.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The map is registered under the filename because the saver receives only the name in its
     * intent. A save of the same name already in progress is not repeated; a different name
     * replaces savingFile, after which a SAVED broadcast for the earlier name is ignored. Being
     * started as a foreground service, the saver must call startForeground shortly after it starts
     * on API 26 and later.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename, map);
                intent.putExtra("com.example.player.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Acts only on broadcasts whose FILENAME equals savingFile. Every outcome clears savingFile
     * and loads pendingFile when it is set; only SAVED stamps lastSaveTime and tells clients the
     * save succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped at receipt, so isChanged reads false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.player.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                    savingFile = "";
                    // A non-empty pendingFile is loaded once the save has finished, then cleared.
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: MERGE_AND_DELETE loads started by preload for other files, and
     * plain loads started by loadFile, which are accepted only for currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // Preload result for a file other than the current one: the current map's
                    // entries are merged into the loaded map, which becomes current and is
                    // registered under currentFile. The old file is then deleted from disk,
                    // flagged so preload skips it, and dropped from the registry, so its entries
                    // live on only in the current file's map.
                    if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        if(filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                map.cacheListener = cacheListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;

                                // Registered under currentFile rather than filename, so the merged
                                // map replaces the current file's entry in the registry.
                                AudioCacheService.putCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs in the background and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping the change makes the next persist write the merged map
                                // under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if(filename.equals(currentFile)) {
                        // Merging keeps any entries added to the placeholder map made by
                        // selectFile while the load was running.
                        selectFile(filename, true);
                        if(filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A cancel is reported only for the load this service is waiting on.
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // For a preload the missing file is only flagged so preload skips it next time;
                // for the pending plain load it is reported to clients as a generic error.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Errors from preload loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Ignores null or empty names and the name already loading. loadingFile is set before the
     * loader starts, so a repeated request arriving before the result is skipped; the loader
     * receiver resets it to "" when a result for that name comes back.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);

                if(filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * KEY carries the source URI and PATH the target path of a download that AudioCacheUpdater has
     * written into a map other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.player.extra.PATH");
                    // A PendingIntent that has been cancelled is silently ignored.
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If this service queued the URI, the queued download is closed here: the URI
                    // leaves the set, which is nulled when empty, clients get DOWNLOADED, and the
                    // active count drops; at zero the cache is persisted and foreground ends.
                    // Otherwise only the broadcast is sent.
                    if(isQueued(fromUri)) {
                        queuedUrls.remove(fromUri);
                        if(queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            // stopForeground(true) also removes the download notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.KEY");
                // Cancelled and failed updates touch only URIs this service queued, and send no
                // client broadcast.
                if(filename != null && filename.length() > 0 && isQueued(filename)) {
                    if(queuedUrls != null) {
                        queuedUrls.remove(filename);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.KEY");
                if(filename != null && filename.length() > 0 && isQueued(filename)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(filename);
                        if(queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each broadcast carries AUDIO_CACHE_FILENAME, the file that was current when the download
     * started, and current tells whether it still is. An event is applied to the current map when
     * current is true or the map tracks the URI. A finished download for another file is also
     * passed to AudioCacheUpdater. The actions are tested with separate ifs, but a broadcast has
     * only one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            final boolean current = (filename != null && filename.equals(currentFile));
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // download has usually queued the URI already; the set ignores the
                        // duplicate.
                        addQueued(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // Marks the entry for saving and sets DOWNLOADED; the status change stamps
                        // lastChangeTime through statusListener, so the next persist writes the
                        // new path.
                        cacheMap.setNeedsSave(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Evaluated before the URI leaves the queue below, because isQueued would
                        // be false afterwards.
                        boolean broadcast = current || isQueued(fromUri);

                        if(queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if(queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads for the current file or queued by this service were
                        // counted, so only they decrement. Example: a download started under "a",
                        // then "b" became current; if the URI is still queued the count drops,
                        // otherwise it is left alone.
                        if(broadcast) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download that finished under another file, AudioCacheUpdater is asked
                    // to record it in that file's map, whether or not the current map also tracked
                    // it above. All three of filename, URI and target path must be non-empty.
                    if(!current) {
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Copies every original extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, before the keys the updater reads are set.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.player.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.player.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        // Both sizes default to 0 when absent and are cast to int for the progress
                        // bar, so only values up to 2,147,483,647 bytes fit.
                        long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // file name part of the target path, for the notification text
                        String label = "";
                        if (toPath != null) {
                            label = toPath;
                            // Keeps what follows the last separator, trying backslash only when no
                            // slash exists: "/x/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives
                            // "y.mp3", and a path with neither separator is shown whole.
                            int i = toPath.lastIndexOf('/');
                            if (i < 0) {
                                i = toPath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                label = toPath.substring(i + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(label)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Reuses the id passed to startForeground in download, so this updates the
                        // foreground notification.
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        // Beyond the STATUS_CHANGE sent by statusListener, a cancel produces no
                        // client broadcast; it only closes the count for current or queued URIs.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        if (current || isQueued(fromUri)) {

                            if(queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // A supplied ERROR_MESSAGE is sent in the FILE extra of the ERROR
                        // broadcast; without one, broadcastError sends an empty FILE.
                        String error = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.player.extra.FILE", error);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (current || isQueued(fromUri)) {

                            if(queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if(queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Null-safe; a null set stands for an empty queue.
     */
    final boolean isQueued(String fromUri) {
        return queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri);
    }

    /**
     * Creates the set lazily; every removal path nulls it once it is empty, so a non-null set is
     * never left empty by the receivers.
     */
    private void addQueued(String fromUri) {
        if(queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(fromUri);
    }

    /**
     * Downloads without overwrite or autoplay, reusing an existing cached file when present.
     */
    public final boolean downloadNoOverwrite(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URI is already queued (no second request is sent), when an existing
     * cached file is reused, or when a download is started. Returns false when cacheMap is null,
     * the URI is null or empty, or the network is reported unavailable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if(isQueued(fromUri)) {
            return true;
        }

        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // Unless overwrite is requested, an entry whose file still exists is marked NONE and
            // reported ALREADY_IN_CACHE without downloading, and its autoplay is sent at once. A
            // cached entry whose file is gone is downloaded again.
            if(!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if(new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.NONE);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.example.player.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcastIntent);
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }

            if (NetworkState.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counts foreground download work. Every path that finishes a queued download
                // decrements it, and it is clamped at zero. Only when it reaches zero is the cache
                // persisted and the foreground notification removed.
                activeDownloads++;
                startForeground(NOTIFICATION_ID, notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Makes sure the cache directory exists; the mkdirs result is ignored.
                new File(cacheMap.getDirectory()).mkdirs();

                // The entry's path is switched to a temporary path before the intent is built, so
                // TO_PATH is read back from the map.
                String tempPath = cacheMap.getTempPath(fromUri);
                cacheMap.setPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.player.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.player.extra.AUTOPLAY", autoPlay);
                // Tags the request with the current file so FileDownloaderReceiver can tell
                // whether results still belong to the current map.
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoPlayIntent != null) {
                    intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                intent.putExtra("com.example.player.extra.OVERWRITE", false);
                // Asks the downloader to refuse text/html responses.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);

                // Queued after the downloader is started; the later DOWNLOADING broadcast adds the
                // same URI again with no effect.
                addQueued(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * A null filename throws, and empty names, names flagged by markNotFound and the current file
     * are skipped. Otherwise a MERGE_AND_DELETE load is started, whose result
     * AudioCacheLoaderReceiver merges into the current map.
     */
    public final void preload(String filename) {
        if(filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    boolean notFound = preferences.getBoolean("notfound_" + filename, false);
                    if (notFound) {
                        return;
                    }
                }
            }

            if(!filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", filename);
                intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Local broadcasts reach only receivers registered in this app process.
     */
    LocalBroadcastManager broadcaster;

    private AudioCacheSaverReceiver saverReceiver;

    private  AudioCacheLoaderReceiver loaderReceiver;

    private  AudioCacheUpdaterReceiver updaterReceiver;

    private  FileDownloaderReceiver downloaderReceiver;

    /**
     * URIs with a download in progress that this service counts in activeDownloads; null when
     * there are none.
     */
    private  Set<String> queuedUrls;

    /**
     * An empty name means no file has been chosen, which makes setCurrentFile merge on the first
     * selection.
     */
    private  String currentFile = "";
    /**
     * Millisecond timestamps compared by isChanged; both start at 0.
     */
    private  long lastChangeTime;
    private  long lastSaveTime;

    /**
     * Name of the save in progress, "" when none; null until onCreate sets it.
     */
    private  String savingFile;
    private  String pendingFile = "";
    /**
     * Name of the plain load in progress, "" when none; null until onCreate sets it.
     */
    private  String loadingFile;

    private  StatusListener listener;

    /**
     * Turns a map's file delete result into a DELETED broadcast or an ERROR broadcast carrying a
     * localized message.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onFileDeleted(String path, String filename, boolean deleted) {
            if(deleted) {
                broadcastDeleted(path, filename);
            } else {
                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Created with the instance so a map exists before any file is selected; selectFile and the
     * loader receiver replace it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra, as the generic failure signal.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The second argument is sent as ERROR_MESSAGE and the first as FILE.
     */
    final void broadcastErrorMessage(String fromUri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", filename);
        intent.putExtra("com.example.player.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The second argument is sent as TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", filename);
        broadcaster.sendBroadcast(intent);
    }

    public final boolean deleteCache(final String url)   {
        // Works only for cached URLs and only while the network is reported available. Returns
        // true whenever those hold, even when the path is empty. If the file is already missing,
        // the entry is reset to NONE at once; otherwise that happens when the background delete
        // succeeds.
        if (cacheMap != null && url != null && url.length() > 0 && NetworkState.isAvailable() && cacheMap.isCached(url)) {
            final String path = cacheMap.getPath(url);
            if (path != null && path.length() > 0) {
                // The delete runs in the background and true is returned before it finishes; the
                // entry is reset and DELETED sent only when it succeeds, else an error message is
                // broadcast.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                cacheMap.setNeedsSave(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheState.NONE);
                                broadcastDeleted(url, path);
                                return;
                            }
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                cacheMap.setNeedsSave(url, false);
                cacheMap.setStatus(url, CacheItem.CacheState.NONE);
            }
            return true;
        }
        return false;
    }

    public final boolean isInCache(String url) {
        if(cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    /**
     * Returns an empty string rather than null when no map is held.
     */
    public final String getCachePath(String url) {
        if(cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is held.
     */
    public final CacheItem getCacheItem(String url) {
        if(cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String url) {
        if(cacheMap != null) {
            return cacheMap.isTracked(url);
        }
        return false;
    }
}
