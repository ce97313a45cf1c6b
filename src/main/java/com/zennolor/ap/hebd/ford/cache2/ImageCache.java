/*
 * A two-level bitmap cache. The first level is an in-memory LRU limited to one eighth of the app's
 * memory class in bytes. The second is a DiskLruCache of up to 100 MB under the external cache
 * directory when storage is mounted, or the internal one otherwise. Both levels use the hash from
 * buildKey as their key. getBitmap tries memory first and then disk, while callers fill each level
 * themselves through putToMemoryCache and saveToDiskCache. The single instance opens the disk
 * cache in its constructor under lock, and clears loading so that readers blocked in
 * getFromDiskCache can go on.
 */
package com.zennolor.ap.hebd.ford.cache2;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ImageCache{
	
	private static ImageCache instance;
	private ForDigaApplication app = null;
	private LruCache<String, Bitmap> memoryCache = null;
	private long memoryCacheSize;
	private DiskLruCache diskCache;	
	private final Object lock = new Object();  
    private boolean loading = true;
    private final long maxDiskSize = 100L * 1024L * 1024L;
    private final int placeholder = 0;
    private File cacheDir;
    private HashMap<Integer, Bitmap> resourceBitmaps = new HashMap<Integer, Bitmap>();

	
	private ImageCache(){
		app = ForDigaApplication.getInstance();
		
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass is in megabytes, so a class of 64 gives 64*1024*1024/8 = 8,388,608 bytes
		// as the LRU's maximum size.
		memoryCacheSize = (1024 * 1024 * activityManager.getMemoryClass()) / 8;
		memoryCache = new LruCache<String, Bitmap>((int)memoryCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Measuring entries in bytes matches the byte-based maximum; a 100x100 ARGB_8888
				// bitmap counts as 40,000.
				return byteSize(key, bitmap);
			}

			protected int byteSize(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		
		initDiskCache();
	}

	/**
	 * Synchronized so that concurrent first callers create only one instance.
	 */
	public static synchronized ImageCache getInstance(){
		if(instance == null){
			instance = new ImageCache();
		}
		return instance;
	}
	
	

	/**
	 * ディスクキャッシュファイル取得
	 * 
	 * @param uniqueName ユニークな名前
	 * @return ファイル
	 */
	private File getDiskCacheFile(String uniqueName) {
		String cachePath;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			cachePath = app.getExternalCacheDir().getPath();
		} else {
			cachePath = app.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * ディスクキャッシュ初期化
	 */
	private void initDiskCache() {
		synchronized(lock) {
			// An open cache is kept as it is; it is reopened only when absent or closed.
			if (diskCache == null || diskCache.isClosed()) {
				cacheDir = getDiskCacheFile("bitmap_cache");
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}
				try {							
					// Passing SDK_INT as the app version makes DiskLruCache discard stored entries
					// after a platform version change; one value per entry means every read and
					// write uses stream index 0.
					diskCache = DiskLruCache.open(cacheDir, Build.VERSION.SDK_INT, 1, maxDiskSize);
				} 
				catch (IOException e) {
					Logger.log("debug", "false DiskLruCache open");	
				}
				// Cleared even when opening failed, leaving diskCache null, so waiting readers
				// wake and return null instead of blocking.
				loading = false;
				lock.notifyAll();
			}
		}
	}
	
	private String buildKey(String imageUrl, String cacheKey)
	{
		// The key is the SHA-1 hex of the address, "_" and the cache key, because the disk cache
		// takes only [a-z0-9_-] keys. A null cacheKey becomes the text "null".
		return AppUtils.hashSha1(imageUrl + "_" + cacheKey);
	}
	
	/**
	 * リソースビットマップ読み込み
	 * 
	 * @param resId リソースID
	 * @return リソースビットマップ
	 */
	public Bitmap loadResourceBitmap(int resId) {		
		Bitmap bitmap = resourceBitmaps.get(resId);
		// On a miss the resource is decoded, and any exception from decoding gives null.
		if (bitmap == null) {
			try {
				bitmap = BitmapFactory.decodeResource(ForDigaApplication.getInstance().getResources(), resId);
				return bitmap;
			}
			catch (Exception e) {		
				return null;
			}
		}
		return bitmap;
	}
	
	public boolean hasDiskCache(String imageUrl, String cacheKey)
	{
		try {
			// False when the disk cache could not be opened.
			if (diskCache == null) {
				return false;
			}
			DiskLruCache.Snapshot snapshot = diskCache.get(buildKey(imageUrl, cacheKey));
			if (snapshot != null) {
				// Only presence matters, so the snapshot is closed at once.
				snapshot.close();
				return true;
			}
		}
		catch (IOException e) {
			Logger.log("debug", "false hasImageDiskCache");
		}
		return false;
	}
	
	public boolean saveToDiskCache(String imageUrl, String cacheKey,  Bitmap image) {
		// A null address or bitmap returns false without touching the disk.
		if (imageUrl != null && image != null) {
			synchronized(lock) {
				if (diskCache != null) {
					String key = buildKey(imageUrl, cacheKey);
			
					DiskLruCache.Snapshot snapshot = null;
					OutputStream out = null;
					try {
						snapshot = diskCache.get(key);
						// An existing entry is left unchanged and the method returns false; only
						// new keys are written.
						if (snapshot != null) {
							
							snapshot.getInputStream(0).close();
						}
						else {
												
							// edit returns null while another edit of the same key is open, which
							// also ends in false.
							DiskLruCache.Editor editor = diskCache.edit(key);
							if (editor != null) {
								out = editor.newOutputStream(0);								
								// PNG is lossless, so the quality argument of 100 has no effect on
								// the output.
								image.compress(Bitmap.CompressFormat.PNG, 100, out);
								editor.commit();
								out.close();
								return true;
							}
						}
					}
					catch (IOException e) {					
						Logger.log("debug", "false setImageDiskCache" + e);
					}
					finally {
						// Closes the stream on the exception path, ignoring any close error.
						if (out != null) {
							try {
								out.close();
							}
							catch (IOException ex) { }
						}
					}
				}
			}
		}
		return false;
	}
	
	public Bitmap getFromDiskCache(String imageUrl, String cacheKey)
	{
		Bitmap bitmap = null;
		String url = buildKey(imageUrl, cacheKey);
		
		synchronized(lock) {
			// Block until the disk cache has been opened
			while (loading) {
				try {
					lock.wait();
				}
				catch (InterruptedException e) { }
			}
			if (diskCache != null) {
				DiskLruCache.Snapshot snapshot = null;
				InputStream in = null;							
				try {
					// A missing key gives a null snapshot and so a null result.
					snapshot = diskCache.get(url);
					if (snapshot != null) {
						in = snapshot.getInputStream(0);
						if (in != null) {
							// decodeStream returns null for data it cannot decode.
							bitmap = BitmapFactory.decodeStream(in);							
						}
					}
				}
				catch (IOException e) {
					Logger.log("debug", "false getImageDiskCache");
				}
				finally {
					if (in != null) {
						try {
							in.close();
						}
						catch (IOException ex) { }
					}
				}
			}
			return bitmap;
		}
	}
	
	public void putToMemoryCache(String imageUrl, String cacheKey, Bitmap bitmap) {
		imageUrl = buildKey(imageUrl, cacheKey);
		// LruCache.put rejects null values, so null bitmaps are skipped.
		if (bitmap != null) {						
			if (imageUrl == null) {
				return;
			}
			// put evicts least recently used entries until the summed byte counts fit
			// memoryCacheSize.
			memoryCache.put(imageUrl, bitmap);			
		}	
	}
	
	public Bitmap getBitmap(String imageUrl, String cacheKey)
	{
		// A disk hit is not copied into memory here.
		Bitmap bitmap = getFromMemoryCache(imageUrl, cacheKey);
		
		if(bitmap == null)
		{
			bitmap = getFromDiskCache(imageUrl, cacheKey);
		}
		
		return bitmap;
	}
	
	public Bitmap getFromMemoryCache(String imageUrl, String cacheKey) {
		imageUrl = buildKey(imageUrl, cacheKey);
		// get marks the entry most recently used and returns null on a miss.
		return memoryCache.get(imageUrl);
	}
}
