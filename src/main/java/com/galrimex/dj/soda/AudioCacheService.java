package com.galrimex.dj.soda;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A service which provides downloading and caching for audio files. Activities
 * are expected to communicate with the service through
 * {@code Context.startService()} and {@code Activity.bindService()} or
 * {@code Activity.registerReceiver()}.
 * <p/>
 * 
 * With a binder, activities can call the service directly. Its
 * {@code AudioCache} methods are all wrappers for the current cache, hence
 * behave in the same way.
 * <p/>
 */
public class AudioCacheService extends Service implements AudioCache
{
   // The action that starts the service; this is not a sticky service!
   public static final String ACTION_START = "com.galrimex.dj.soda.AudioCache.action.START";

   // The actions for saving and loading the cache to storage
   public static final String ACTION_SAVE_CACHE = "com.galrimex.dj.soda.AudioCache.action.SAVE_CACHE";
   public static final String ACTION_LOAD_CACHE = "com.galrimex.dj.soda.AudioCache.action.LOAD_CACHE";
   public static final String ACTION_SAVED = "com.galrimex.dj.soda.AudioCache.broadcast.SAVED";
   public static final String ACTION_LOADED = "com.galrimex.dj.soda.AudioCache.broadcast.LOADED";

   // The actions and broadcasts for interaction with the downloader
   public static final String ACTION_SET_ITEM = "com.galrimex.dj.soda.AudioCache.action.SET_ITEM";
   public static final String ACTION_DOWNLOAD = "com.galrimex.dj.soda.AudioCache.action.DOWNLOAD";
   public static final String ACTION_DELETE = "com.galrimex.dj.soda.AudioCache.action.DELETE";
   public static final String ACTION_DOWNLOADING = "com.galrimex.dj.soda.AudioCache.broadcast.DOWNLOADING";
   public static final String ACTION_CANCELLED = "com.galrimex.dj.soda.AudioCache.broadcast.CANCELLED";
   public static final String ACTION_ERROR = "com.galrimex.dj.soda.AudioCache.broadcast.ERROR";
   public static final String ACTION_DOWNLOADED = "com.galrimex.dj.soda.AudioCache.broadcast.DOWNLOADED";
   public static final String ACTION_DELETED = "com.galrimex.dj.soda.AudioCache.broadcast.DELETED";
   public static final String ACTION_ALREADY_IN_CACHE = "com.galrimex.dj.soda.AudioCache.broadcast.ALREADY_IN_CACHE";

   /**
    * The action string ends in STATUS_CHANGE, not STATUS_CHANGED, so filters should use this
    * constant rather than retyping it.
    */
   public static final String ACTION_STATUS_CHANGED = "com.galrimex.dj.soda.AudioCache.broadcast.STATUS_CHANGE";

   // The keys of extras
   public static final String EXTRA_CACHE = "com.galrimex.dj.soda.extra.AUDIO_CACHE";
   public static final String EXTRA_CACHE_FILE = "com.galrimex.dj.soda.extra.FILENAME";
   public static final String EXTRA_ERROR_MESSAGE = "com.galrimex.dj.soda.extra.ERROR_MESSAGE";
   public static final String EXTRA_FROM_URI = "com.galrimex.dj.soda.extra.FROM_URI";
   public static final String EXTRA_FILE = "com.galrimex.dj.soda.extra.FILE";
   public static final String EXTRA_TO_PATH = "com.galrimex.dj.soda.extra.TO_PATH";
   public static final String EXTRA_UNACCEPTABLE_TYPES = "com.galrimex.dj.soda.extra.UNACCEPTABLE_MIME_TYPES";
   public static final String EXTRA_ACCEPT = "com.galrimex.dj.soda.extra.ACCEPT_HEADER";
   public static final String EXTRA_OVERWRITE = "com.galrimex.dj.soda.extra.OVERWRITE";
   public static final String EXTRA_AUTOPLAY = "com.galrimex.dj.soda.extra.AUTOPLAY";
   public static final String EXTRA_STATUS = "com.galrimex.dj.soda.extra.STATUS";


   // The cache file to load once the current cache has been saved
   private String pendingFileName = "";

   // True if this service is currently saving the cache to local storage
   private boolean saving;
   private String savingFileName;
   private AudioCacheSaverReceiver saverReceiver;

   // True if this service is currently loading a cache from local storage
   private boolean loading;
   private String loadingFileName;
   private AudioCacheLoaderReceiver loaderReceiver;

   // The receiver to listen to downloader's messages
   private FileDownloaderReceiver downloaderReceiver;


   /**
    * Tracks the downloads started by download(). A broadcast without a URI, or for a URI the
    * current cache does not hold, is dropped. A finished load replaces the cache, so reports for
    * items of the previous cache are ignored. A download CANCELLED broadcast only updates the
    * status, because ACTION_CANCELLED is used for cache files.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.galrimex.dj.soda.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri == null || fromUri.length() <= 0) return;

            // Discard if URI is not in cache
            if (!cache.contains(fromUri)) return;

            // Update status
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

            // Broadcast
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, toPath);
            sendBroadcast(broadcast);
         }

         if ("com.galrimex.dj.soda.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri == null || fromUri.length() <= 0) return;

            // Discard if URI is not in cache
            if (!cache.contains(fromUri)) return;

            // Update status
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // The item is marked downloaded before its status changes. Anything that reacts to the
            // DOWNLOADED status therefore already finds the item cached.
            cache.setDownloaded(fromUri, true);
            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

            // Broadcast
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            broadcastDownloaded(fromUri, toPath, autoplay);
         }
         else if ("com.galrimex.dj.soda.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri == null || fromUri.length() <= 0) return;

            // Discard if URI is not in cache
            if (!cache.contains(fromUri)) return;

            // Update status
            cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
         }
         else if ("com.galrimex.dj.soda.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri == null || fromUri.length() <= 0) return;

            // Discard if URI is not in cache
            if (!cache.contains(fromUri)) return;

            // Update status
            cache.setStatus(fromUri, CacheItem.Status.ERROR);

            // Broadcast
            String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (error != null && error.length() > 0) broadcastError(error);
            else broadcastError();
         }
      }
   }

   /**
    * Handles replies from AudioCacheSaver. Only the reply for savingFileName is accepted. Whatever
    * the outcome, saving ends and any pending file set by switchCache is then loaded.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.galrimex.dj.soda.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_CACHE_FILE);

            // Discard if we're not expecting
            if (filename == null || !filename.equals(savingFileName)) return;

            // Broadcast that we finished saving the cache
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_CACHE_FILE, filename);
            sendBroadcast(broadcast);

            // Cleanup
            saving = false;
            savingFileName = "";

            // Load any pending cache from storage
            if (pendingFileName != null && pendingFileName.length() > 0)
            {
               // loadCache clears pendingFileName itself when it matches. Clearing it here also
               // covers the case where loadCache dropped the request because the file was already
               // loading.
               loadCache(pendingFileName);
               pendingFileName = "";
            }
         }
         else if ("com.galrimex.dj.soda.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_CACHE_FILE);

            // Discard if we're not expecting
            if (filename == null || !filename.equals(savingFileName)) return;

            // Broadcast that saving the cache was cancelled
            broadcastCancelled(filename);

            // Cleanup
            saving = false;
            savingFileName = "";

            // Load any pending cache from storage
            if (pendingFileName != null && pendingFileName.length() > 0)
            {
               loadCache(pendingFileName);
               pendingFileName = "";
            }
         }
         else if ("com.galrimex.dj.soda.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_CACHE_FILE);

            // Discard if we're not expecting
            if (filename == null || !filename.equals(savingFileName)) return;

            // Broadcast that saving the cache failed
            broadcastError();

            // Cleanup
            saving = false;
            savingFileName = "";

            // Load any pending cache from storage
            if (pendingFileName != null && pendingFileName.length() > 0)
            {
               loadCache(pendingFileName);
               pendingFileName = "";
            }
         }
      }
   }

   /**
    * Handles replies from AudioCacheLoader. Only the reply for loadingFileName is accepted. When a
    * second load starts before the first finishes, the reply for the first load is dropped.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.galrimex.dj.soda.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_CACHE_FILE);

            // Discard if we're not expecting
            if (filename == null || !filename.equals(loadingFileName)) return;

            // Set the new cache
            loadedFileName = filename;
            // The loaded cache replaces the current object, so the status listener has to be
            // attached again below. loadedFileName is the file that switchCache and onDestroy
            // later save to.
            cache = intent.<AudioCacheMap> getParcelableExtra(EXTRA_CACHE);
            if (filename.equals(pendingFileName)) pendingFileName = "";

            // Add listener
            cache.setListener(new AudioCache.CacheListener()
            {
               @Override
               public final void onStatusChanged(String uri, CacheItem.Status status)
               {
                  broadcastStatus(uri, status);
                  if (listener != null) listener.onStatusChanged(uri, status);
               }
            });

            // Broadcast that we finished loading the cache
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_CACHE_FILE, filename);
            sendBroadcast(broadcast);

            // Cleanup
            loading = false;
            loadingFileName = "";
         }
         else if ("com.galrimex.dj.soda.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_CACHE_FILE);

            // Discard if we're not expecting
            if (filename == null || !filename.equals(loadingFileName)) return;

            // Broadcast that loading the cache was cancelled
            broadcastCancelled(filename);

            // Cleanup
            loading = false;
            loadingFileName = "";
         }
         else if ("com.galrimex.dj.soda.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_CACHE_FILE);

            // Discard if we're not expecting
            if (filename == null || !filename.equals(loadingFileName)) return;

            // Broadcast that loading the cache failed
            broadcastError();

            // Cleanup
            loading = false;
            loadingFileName = "";
         }
      }
   }

   /**
    * The name of the last loaded audio cache from local storage, if any.
    */
   private String loadedFileName = "";

   /**
    * The current cache. Can be empty; null once the service is destroyed.
    * 
    * @see AudioCacheMap#EMPTY_CACHE
    */
   private AudioCache cache = new AudioCacheMap();

   /**
    * The listener waiting for cache events.
    */
   private AudioCache.CacheListener listener;

   /**
    * A handler on the thread that created the service.
    */
   private final Handler handler = new Handler();

   /**
    * The flag overload of registerReceiver exists from API 33. RECEIVER_NOT_EXPORTED keeps
    * broadcasts from other apps away from these receivers.
    */
   private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      {
         registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      }
      else
      {
         registerReceiver(receiver, filter);
      }
   }

   private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_DOWNLOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, fromUri);
      intent.putExtra(EXTRA_TO_PATH, toPath);
      intent.putExtra(EXTRA_AUTOPLAY, autoplay);
      sendBroadcast(intent);
   }

   void broadcastError()
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILE, "");
      sendBroadcast(intent);
   }

   void broadcastError(String file)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILE, file);
      sendBroadcast(intent);
   }

   void broadcastStatus(String uri, CacheItem.Status status)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_STATUS_CHANGED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status travels as its enum name, and receivers can turn it back with
      // CacheItem.Status.valueOf.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILE, uri);
      sendBroadcast(intent);
   }

   void broadcastAlreadyInCache(String from, String to, boolean autoplay)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_ALREADY_IN_CACHE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, from);
      intent.putExtra(EXTRA_TO_PATH, to);
      intent.putExtra(EXTRA_AUTOPLAY, autoplay);
      sendBroadcast(intent);
   }

   void broadcastDeleted(String uri, String path)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_DELETED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, uri);
      intent.putExtra(EXTRA_TO_PATH, path);
      sendBroadcast(intent);
   }

   /**
    * Used for cancelled cache saves and loads, so the name goes under EXTRA_CACHE_FILE, not
    * EXTRA_FILE.
    */
   void broadcastCancelled(String file)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_CANCELLED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_CACHE_FILE, file);
      sendBroadcast(intent);
   }

   /**
    * Returns the state of the cache item of the given URI, or NONE if the URI
    * is not present in the inner cache.
    * 
    * @param uri
    *           The URI of the item.
    * @return The state of the cache item, or NONE if not in cache, or NONE if
    *         there is no cache.
    */
   @Override
   public final CacheItem.Status getStatus(String uri)
   {
      return cache != null ? cache.getStatus(uri) : CacheItem.Status.NONE;
   }

   /**
    * Sets the state of the inner cache item with the given URI. Does nothing
    * if there is no cache.
    * 
    * @param uri
    *           The URI of the item.
    * @param state
    *           The state of the cache item.
    */
   @Override
   public final void setStatus(String uri, CacheItem.Status state)
   {
      if (cache != null) cache.setStatus(uri, state);
   }

   @Override
   public final void setPath(String uri, String path)
   {
      if (cache != null) cache.setPath(uri, path);
   }

   @Override
   public final void setIndex(String uri, int index)
   {
      if (cache != null) cache.setIndex(uri, index);
   }

   @Override
   public final void setDownloaded(String uri, boolean isDownloaded)
   {
      if (cache != null) cache.setDownloaded(uri, isDownloaded);
   }

   @Override
   public final void setIndexStatus(String uri, int index, CacheItem.Status status)
   {
      if (cache != null) cache.setIndexStatus(uri, index, status);
   }

   @Override
   public final String getCachePath()
   {
      return cache != null ? cache.getCachePath() : "";
   }

   @Override
   public final String makePath(String uri)
   {
      return cache != null ? cache.makePath(uri) : "";
   }

   /**
    * Sets the cache listener that will be notified of cache events. To remove
    * any listener, set to null.
    */
   @Override
   public final void setListener(AudioCache.CacheListener l)
   {
      listener = l;
   }

   /**
    * Checks if the inner cache contains the given file URI or not.
    * 
    * @param uri
    *           The URI of the file.
    * @return True if the inner cache contains the given URI, or false if there
    *         is no cache.
    */
   @Override
   public final boolean contains(String uri)
   {
      return cache != null ? cache.contains(uri) : false;
   }

   /**
    * Returns whether an item with the file URI exists in the inner cache and
    * that the item is already downloaded.
    * 
    * @param uri
    *           The URI of the file.
    * @return True if the item is found in the inner cache and is already
    *         downloaded, false otherwise.
    */
   @Override
   public final boolean isCached(String uri)
   {
      return cache != null ? cache.isCached(uri) : false;
   }

   /**
    * Returns the path of the downloaded file for the given URI, or empty if
    * there is no cache.
    * 
    * @param uri
    *           The URI of the file.
    * @return The path of the file.
    */
   @Override
   public final String getPath(String uri)
   {
      return cache != null ? cache.getPath(uri) : "";
   }

   /**
    * Returns the filename for the file.
    * 
    * @param uri
    *           The URI of the file.
    * @return The filename, or empty if there is no cache.
    */
   @Override
   public final String getFileName(String uri)
   {
      return cache != null ? cache.getFileName(uri) : "";
   }

   /**
    * Returns the cache item corresponding to the given URI.
    * 
    * @param uri
    *           The URI of the item.
    * @return The item from the inner cache, or an empty item if there is no
    *         cache.
    */
   @Override
   public final CacheItem getItem(String uri)
   {
      return cache != null ? cache.getItem(uri) : CacheItem.empty();
   }

   /**
    * Downloads the file of the given URI into the cache, unless it is already
    * cached and should not be overwritten.
    * 
    * @param uri
    *           The URI of the file.
    * @param overwrite
    *           Whether to download even if the file is already cached.
    * @param autoplay
    *           Passed along with the broadcasts about the file.
    * @return True if the file is already cached or its download was started,
    *         false otherwise.
    */
   public final boolean download(String uri, boolean overwrite, boolean autoplay)
   {
      // Check
      if (cache == null || uri == null || uri.length() <= 0) return false;

      // Check if the file is already cached
      if (!overwrite && cache.isCached(uri))
      {
         String path = cache.getPath(uri);
         // A cached item whose file is missing from disk falls through and is downloaded again.
         if (new File(path).exists())
         {
            // File is already in cache!
            cache.setStatus(uri, CacheItem.Status.READY);
            broadcastAlreadyInCache(uri, path, autoplay);
            return true;
         }
      }

      // Check that storage can be written
      if (!StorageUtils.isWritable()) return false;

      // Download
      cache.setStatus(uri, CacheItem.Status.QUEUED);

      // Make sure folder exists
      new File(cache.getCachePath()).mkdirs();

      // Generate path for the file
      String path = cache.makePath(uri);
      // The path is stored before the downloader starts, and the downloader receives the stored
      // path read back from the cache.
      cache.setPath(uri, path);

      // Start the downloader
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra(EXTRA_FROM_URI, uri);
      intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
      intent.putExtra(EXTRA_ACCEPT, "audio/*");
      intent.putExtra(EXTRA_AUTOPLAY, autoplay);
      intent.putExtra(EXTRA_OVERWRITE, overwrite);

         ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
         unacceptableMimeTypes.add("text/html");

         intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_TYPES, unacceptableMimeTypes);
      startService(intent);

      return true;
   }

   /**
    * Starts AudioCacheLoader for the given file. The loading state is set before the loader
    * starts. Only a repeat request for the file already loading is dropped. A different file
    * replaces loadingFileName, so only the latest load is taken when its reply arrives. Does
    * nothing once the service is destroyed.
    */
   void loadCache(String fileName)
   {
      // Check parameters
      if (fileName == null || fileName.length() <= 0 || cache == null) return;

      // Discard if this file is already being loaded
      if (fileName.equals(loadingFileName)) return;

      // Start the loader
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_CACHE_FILE, fileName);
      loading = true;
      loadingFileName = fileName;
      startService(intent);

      // Discard pending cache if any, if it's same with this cache
      if (fileName.equals(pendingFileName)) pendingFileName = "";
   }

   /**
    * Starts AudioCacheSaver with the current cache in the intent. Only a repeat request for the
    * file already being saved is dropped. Does nothing once the service is destroyed.
    */
   private void saveCache(String fileName)
   {
      // Check parameters
      if (fileName == null || fileName.length() <= 0 || cache == null) return;

      // Discard if this file is already being saved
      if (fileName.equals(savingFileName)) return;

      // Start the saver
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The cast holds because every cache assigned in this service is an AudioCacheMap. Each one
      // is either created here or read back by the loader receiver.
      intent.putExtra(EXTRA_CACHE, (AudioCacheMap) cache);
      intent.putExtra(EXTRA_CACHE_FILE, fileName);
      saving = true;
      savingFileName = fileName;
      startService(intent);
   }

   /**
    * Switches to the cache stored in the given file. The current cache is saved under its own name
    * first, and the new file is loaded only after the saver reports back. If nothing has been
    * loaded yet, the new file is loaded at once. Asking for the file already loaded only clears
    * any pending switch. The file name must not be null.
    */
   public final void switchCache(String fileName)
   {
      // Check parameters
      if (fileName.length() <= 0) return;

      // Current cache is empty; load instead of save
      if (loadedFileName == null || loadedFileName.length() == 0)
      {
         loadCache(fileName);
         return;
      }

      // Remember the new cache, unless it is the one already loaded
      if (!fileName.equals(loadedFileName)) pendingFileName = fileName;
      else
      {
         pendingFileName = "";
         return;
      }

      // Save current cache
      saveCache(loadedFileName);
   }

   /**
    * Only the DOWNLOADING status sends a cancel request; a QUEUED item is left as it is. The
    * status changes later, if the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
    */
   public final void cancelDownload(String uri)
   {
      // Check
      if (cache == null || uri == null || uri.length() <= 0) return;

      CacheItem.Status status = cache.getStatus(uri);

      // Only a running download is cancelled through the downloader
      if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING)
      {
         Intent intent = new Intent("com.galrimex.dj.soda.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
         intent.putExtra(EXTRA_FROM_URI, uri);
         startService(intent);
      }
   }

   /**
    * Removes the downloaded file of the given URI and marks the item as not downloaded, with
    * status READY. Returns false for a null or empty URI, unwritable storage, a destroyed service,
    * or an item that is not cached. True means the deletion was started or nothing was left to
    * delete. The file is deleted asynchronously, and the outcome arrives as ACTION_DELETED or
    * ACTION_ERROR, unless the service is destroyed first.
    */
   public final boolean deleteCachedFile(final String uri)
   {
      // Check
      if (cache == null || uri == null || uri.length() <= 0 || !StorageUtils.isWritable()) return false;

      // And if the file is not already downloaded, then there's nothing to do
      if (!cache.isCached(uri)) return false;

      String path = cache.getPath(uri);
      // An item marked cached but without a path is left unchanged and counts as success.
      if (path == null || path.length() <= 0) return true;

      // Check if the file exists
      if (new File(path).exists())
      {
         // Delete file
         DeleteFileTask delete = new DeleteFileTask(new DeleteFileTask.DeleteCallback()
         {
            @Override
            public void onDeleted(boolean success)
            {
               // The service may have been destroyed while the file was being deleted
               if (cache == null) return;
               if (success)
               {
                  cache.setDownloaded(uri, false);
                  cache.setStatus(uri, CacheItem.Status.READY);
                  broadcastDeleted(uri, path);
               }
               else
               {
                  // Unlike broadcastError(), this error carries a readable message and the URI of
                  // the item.
                  String message = getString(R.string.unable_to_delete_file, path);
                  Intent intent = new Intent();
                  intent.setAction(ACTION_ERROR);
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  intent.putExtra(EXTRA_ERROR_MESSAGE, message);
                  intent.putExtra(EXTRA_FILE, uri);
                  sendBroadcast(intent);
               }
            }
         });
         delete.execute(path);
      }
      else
      {
         // The file is already gone, so only the item is updated, and no ACTION_DELETED is sent.
         cache.setDownloaded(uri, false);
         cache.setStatus(uri, CacheItem.Status.READY);
      }

      return true;
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      // A new binder is returned on each bind, and clients call the AudioCache methods of this
      // service through it.
      return new ServiceBinder<AudioCacheService>(this);
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
      // Return true to receive onRebind
      return true;
   }

   @Override
   public void onCreate()
   {
      // EMPTY_CACHE is a static instance shared through the class. A map owned by this service is
      // created before the listener is attached to it.
      if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) cache = new AudioCacheMap();
      // The maps have no Context, so their folder of downloaded files is set here
      AudioCacheMap.folder = new File(getExternalFilesDir(null), "audio_cache").getPath();

      // Forward status changes as broadcasts and to the listener
      cache.setListener(new AudioCache.CacheListener()
      {
         @Override
         public final void onStatusChanged(String uri, CacheItem.Status status)
         {
            broadcastStatus(uri, status);
            if (listener != null) listener.onStatusChanged(uri, status);
         }
      });

      // Set up receiver to listen to downloader
      if (downloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.galrimex.dj.soda.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.galrimex.dj.soda.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.galrimex.dj.soda.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.galrimex.dj.soda.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
         {
            registerLocalReceiver(downloaderReceiver, filter);
         }
      }

      // Set up receiver to listen to saver
      if (saverReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.galrimex.dj.soda.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.galrimex.dj.soda.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.galrimex.dj.soda.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null)
         {
            registerLocalReceiver(saverReceiver, filter);
            saving = false;
            savingFileName = "";
         }
      }

      // Set up receiver to listen to loader
      if (loaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.galrimex.dj.soda.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.galrimex.dj.soda.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.galrimex.dj.soda.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null)
         {
            registerLocalReceiver(loaderReceiver, filter);
            loading = false;
            loadingFileName = "";
         }
      }
   }

   @Override
   public void onDestroy()
   {
      if (downloaderReceiver != null)
      {
         unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      if (saverReceiver != null)
      {
         unregisterReceiver(saverReceiver);
         saverReceiver = null;
         saving = false;
         savingFileName = "";
      }

      if (loaderReceiver != null)
      {
         unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loading = false;
         loadingFileName = "";
      }

      // Attempt to save cache
      saveCache(loadedFileName);

      // Remove listener
      if (cache != null)
      {
         cache.setListener(null);
      }

      // Set object reference to null
      cache = null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      final String action = intent.getAction();

      if (action.equals(ACTION_START))
      {
         // Starting needs no further work
      }
      else if (action.equals(ACTION_SAVE_CACHE))
      {
         String filename = intent.getStringExtra(EXTRA_CACHE_FILE);
         // A missing or empty file name falls back to the default cache file, which is the same
         // for saving and loading.
         if (filename == null || filename.length() == 0) filename = "com.galrimex.dj.soda_cache.dat";
         saveCache(filename);
      }
      else if (action.equals(ACTION_LOAD_CACHE))
      {
         String filename = intent.getStringExtra(EXTRA_CACHE_FILE);
         if (filename == null || filename.length() == 0) filename = "com.galrimex.dj.soda_cache.dat";
         loadCache(filename);
      }
      else if (action.equals(ACTION_SET_ITEM))
      {
         // Setting an item is not handled here
      }
      else if (action.equals(ACTION_DOWNLOAD))
      {
         final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
         final boolean overwriteCached = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
         final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
         download(fromUri, overwriteCached, autoplay);
      }
      else if (action.equals(ACTION_DELETE))
      {
         final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
         deleteCachedFile(fromUri);
      }

      // Not sticky: after the service is killed, the system recreates it only for start requests
      // still pending.
      return Service.START_NOT_STICKY;
   }
}
