/*
 * Shows images in ImageViews from an in-memory cache, or else from a local file, or else from a
 * remote URL that is first saved into that file. loadImage records the path each view wants, then
 * either sets a cached bitmap or starts a thread running ImageLoadThread. That thread downloads if
 * needed, decodes the file and posts an ImageLoadRunnable through handler. The runnable caches the
 * bitmap and shows it only if the view still wants that path. Both synchronized weak maps are
 * shared across these threads.
 */
package com.beltaria.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageLoader {
	private static final Logger LOG = LoggerFactory.getLogger(ImageLoader.class);

	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Map<String, Bitmap> imageCache = Collections
			.synchronizedMap(new WeakHashMap<String, Bitmap>());
	
	/**
	 * Handler() binds to the Looper of the thread that builds the loader, so results are posted
	 * back to that thread. Build the loader on the UI thread; building it on a thread without a
	 * Looper throws.
	 */
	Handler handler = new Handler();
	
	/**
	 * Recycles each cached bitmap before emptying both maps, so call this only when no view still
	 * shows one of those bitmaps.
	 */
	public void clear() {
		for(Iterator<Map.Entry<String, Bitmap>> it = imageCache.entrySet().iterator(); it.hasNext();){
			Map.Entry<String, Bitmap> item = it.next();
			if(item.getValue() != null){
				item.getValue().recycle();
			}
		}
		imageCache.clear();
		imageViews.clear();
	}

	public void loadImage(ImageView imageView, String localPath, String remotePath) {
		LOG.info("loadImage");
		imageViews.put(imageView, localPath);//记录View当前对应的Path，下载完成后Path不一致则不显示，避免View重用后的图片显示错乱问题。
		File fileLocalPath = new File(localPath);
		// A hit needs both a cached bitmap and the file still on disk. If the file was deleted,
		// the image is loaded again even though a bitmap is cached.
		if (imageCache.containsKey(localPath) && fileLocalPath.exists()) {
			Bitmap bmap = imageCache.get(localPath);
			if (bmap != null) {
				imageView.setImageBitmap(bmap);
				return;
			}
		}
		LOG.info("asyncTask." + localPath);
		ImageLoadThread runnable = new ImageLoadThread(imageView, localPath, remotePath);
		// Each miss starts its own thread, so two calls for the same path run two loads.
		new Thread(runnable).start();
	}

	class ImageLoadRunnable implements Runnable {
		
		ImageView imageView;
		String localPath;
		Bitmap bitmap;
		
		ImageLoadRunnable(ImageView imageView, String localPath, Bitmap bitmap){
			this.imageView = imageView;
			this.localPath = localPath;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			if(localPath != null && bitmap != null){
				imageCache.put(localPath, bitmap);//加入缓存
			}
			if (localPath != null) {
				if (bitmap != null && imageView != null) {
					// Example: a view asked for a.jpg and then b.jpg. When a.jpg arrives the map
					// holds b.jpg, so a.jpg is cached but not shown.
					if (imageViews.containsKey(imageView)) {
						String checkKey = imageViews.get(imageView); // 再次比较，防止对应的View已被重用。
						if(checkKey == null || localPath.equalsIgnoreCase(checkKey))
						{ // 路径一致时才显示
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
	
	}

	class ImageLoadThread implements Runnable { // 异步加载图片类

		ImageView imageView;
		String localPath;
		String remotePath;

		ImageLoadThread(ImageView imageView, String localPath, String remotePath) {
			this.imageView = imageView;
			this.localPath = localPath;
			this.remotePath = remotePath;
		}

		@Override
		public void run() {
			File fileImage = new File(localPath);
			if (!fileImage.exists()) {// 本地没有时下载远程图片
				try {
					URL url = new URL(remotePath);
					InputStream input = url.openStream();

					FileOutputStream fos = new FileOutputStream(fileImage);
					byte[] buffer = new byte[1024];
					int offset = 0;
					
					while ((offset = input.read(buffer)) != -1) { //读取到文件的完结处时，read会返回-1。
						fos.write(buffer, 0, offset);
					}
					input.close();
					fos.flush();
					fos.close();
				} catch (MalformedURLException e) {  
					e.printStackTrace();
					LOG.error("Load event photo failed MalformedURLException."
							+ e.toString());
					return;
				} catch (IOException e) {
					// Removes the partial file so that the exists() check does not later decode a
					// truncated download.
					fileImage.delete();
					e.printStackTrace();
					LOG.error("Load event photo failed IOException."
							+ e.toString());
					return;
				}
			}
			// 读本地图片
			Bitmap bitmap = null;
			if (fileImage.exists()) {
				try {
					bitmap = BitmapFactory.decodeFile(fileImage.getAbsolutePath()); // 读取本地图片为Bitmap
				} catch (Exception e) {
					return;
				} catch (OutOfMemoryError e) {
					LOG.error("OutOfMemoryError:" + e.toString());
					try {
						System.gc();
					} catch (Exception e1) {
						LOG.error("System GC:" + e1.toString());
					}
					return;
				}

				// decodeFile returns null for data it cannot decode; ImageLoadRunnable then
				// neither caches nor shows anything.
				handler.post(new ImageLoadRunnable(imageView, localPath, bitmap));
			}
		}
	}

}
