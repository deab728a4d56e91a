/*
 * Fetches skin nine-patch PNGs from the configured server and keeps them as files in the app cache
 * directory and as drawables in a soft-reference cache. downloadSkin checks the server version,
 * the 24-hour interval and the server URL, then starts a Downloader thread. Downloader calls load
 * for each resource type, records the check time and, if any file changed, clears the cache and
 * posts the caller's runnable. getCachedDrawable serves drawables from the cache or rebuilds them
 * from the stored files through loadDrawable. reset deletes the files and zeroes the check time so
 * the next download check runs at once.
 */
package dk.melvania.dme.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.connection.HttpManager;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class SkinController {
	
	public static final int DESKTOP_BACKGROUND = 1;
	public static final int DESKTOP_BACKGROUND_LANDSCAPE = 2;
	public static final int SWIPE_BACKGROUND = 3;
	
	private static final String SKIN_URL_PREFIX = "/whitelabel/android/drawable-";
	
	/**
	 * Keyed by the type constants; soft references let the garbage collector drop a drawable,
	 * which getCachedDrawable then rebuilds from the stored file.
	 */
	private static final HashMap<Integer, SoftReference<Drawable>> cache = new HashMap<Integer, SoftReference<Drawable>>();
	
	/**
	 * Maps each type constant to the file name used both in the download URL and for the local
	 * cache file.
	 */
	private static final Map<Integer, String> RESOURCES = new HashMap<Integer, String>();
	
	static {
		RESOURCES.put(SkinController.DESKTOP_BACKGROUND, "background_desktop.9.png");
		RESOURCES.put(SkinController.DESKTOP_BACKGROUND_LANDSCAPE, "background_desktop_landscape.9.png");
		RESOURCES.put(SkinController.SWIPE_BACKGROUND, "background_swipe.9.png");
	}

	//-----------------------------------------------------------------------------
	
	public static void downloadSkin(Handler handler, Runnable runnable) {
		
		// Without both there is nothing to notify, so no download is started.
		if (handler == null || runnable == null) {return;}
		
		String serverVersion = DmePreferences.getDmePreferences().getString("SERVER_VERSION", "4.0");
		// Skins need server version 4.0 or later, compared by number. The "4.0" default lets the
		// download go ahead when no version has been stored.
		if (!GeneralSettings.isVersionAtLeast(serverVersion, 4, 0)) {
			return;
		}
		
		long lastSkinCheck = DmePreferences.getDmePreferences().getLong("LAST_SKIN_CHECK_DATE", 0L);
		
		String url = G.instance.getSettings().getMain().getServerUrl().getValue();
		
		// 24 * 3600000 ms is 86,400,000 ms, or one day; after reset the stored time is 0, so this
		// test passes as long as the URL is set.
		if (((System.currentTimeMillis() - lastSkinCheck) > (24 * 3600000L)) && !"".equals(url)) {
			SkinController sc = new SkinController();
			// Downloader is an inner class, so it needs a SkinController instance; the work runs
			// off the calling thread.
			new Thread(null, sc.new Downloader(handler, runnable), "Background").start();
		}
	}
	
	//-----------------------------------------------------------------------------
	
	private static File getResourceFile(int type) {
		// The name carries no density, so switching density overwrites the same files.
		return new File(GApp.instance.getCacheDir() + "/" + RESOURCES.get(type));
	}
	
	public static void reset() {
		for (int type : RESOURCES.keySet()) {
			File file = getResourceFile(type);
			if (file.exists()) {
				file.delete();
			}
		}
		clearCache();
		
		// A zero check time makes the next downloadSkin call skip the 24-hour wait.
		DmePreferences.getDmePreferences().edit()
			.putLong("LAST_SKIN_CHECK_DATE", 0L)
			.commit();	
	}
	
	private static String getDensityPrefix() {
		
		WindowManager wm = (WindowManager) GApp.instance.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		String prefix = null;
		
		// Picks the server's drawable folder; any density not listed, such as 480 dpi, falls back
		// to hdpi.
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				prefix = "ldpi/";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				prefix = "mdpi/";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				prefix = "hdpi/";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				prefix = "xhdpi/";
				break;
			default:
				prefix = "hdpi/";
		}
		
		return prefix;
	}

	//-----------------------------------------------------------------------------
	
	  public static Drawable getCachedDrawable(int type) {
	      
		  Drawable drawable = null;
		  
	      SoftReference<Drawable> ref = cache.get(type);
	      if (ref != null) {
	    	  drawable = ref.get();
	      }
	      
	      // A failed load is not cached, so later calls read the file again.
	      if (drawable == null) {
	    	  drawable = loadDrawable(type);
		      if (drawable != null) {
		    	  cache.put(type, new SoftReference<Drawable>(drawable));
		      }
	      }
	      
	      return drawable;
	      
	  }
	  
	  /**
	   * Detaches each cached drawable from the view it was set on, leaving the cache entries in
	   * place.
	   */
	  public static void cleanupCache() {
		  for (SoftReference<Drawable> ref : cache.values()) {
			  Drawable drawable = ref.get();
			  if (drawable != null) {
				  drawable.setCallback(null);
			  }
		  }
	  }
	  
	  public static void clearCache() {
		  cleanupCache();
		  cache.clear();
	  }
	
	//-----------------------------------------------------------------------------
	
	private class Downloader implements Runnable {
		
		private Handler handler;
		private Runnable runnable;
		
		public Downloader(Handler handler, Runnable runnable) {
			this.handler = handler;
			this.runnable = runnable;
			
		}
		
		@Override
		public void run() {
			try {
				String url = G.instance.getSettings().getMain().getServerUrl().getValue();
				String urlPrefix = url + SKIN_URL_PREFIX + getDensityPrefix();
				
				boolean changed = false;
				boolean success = false;
				for (int type : RESOURCES.keySet()) {
					// A non-null result means a new file was written and decoded.
					success = SkinController.load(type, urlPrefix + RESOURCES.get(type)) != null;
					if (success) {changed = true;}
				}
				
				// Stored even when nothing changed, so the next check waits a day; if an exception
				// comes before this line, no time is stored and the next call tries again.
				DmePreferences.getDmePreferences().edit()
								.putLong("LAST_SKIN_CHECK_DATE", System.currentTimeMillis())
								.commit();
				
				// Cached drawables are dropped so getCachedDrawable rebuilds them from the new
				// files before the runnable runs on the handler's thread.
				if (changed) {
					SkinController.clearCache();
					handler.post(runnable);
				}
			}
			catch (Exception e) {
				// Skin update is optional; failures are ignored
			}
		}
	}
	
	//-----------------------------------------------------------------------------

	private static Drawable load(int type, String urlString) {		
		// File.lastModified returns 0 for a missing file, so a skin that was never downloaded is
		// compared against time 0.
		return load(type, urlString, getResourceFile(type).lastModified());
	}
	
	private static Drawable load(int type, String urlString, long lastModified) {
		
		// Nothing to download when the server copy is unchanged
		boolean modified = HttpManager.isModified(urlString, lastModified);
		if (!modified) {
			return null;
		}
		
		Drawable result = null;
		
		HttpGet httpGet = new HttpGet(urlString);
		HttpEntity entity = null;
		InputStream in = null;
		OutputStream out = null;
		OutputStream fileOut = null;
		
		try {
			
			HttpResponse response = HttpManager.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			
			Date responseLastModified;
			try {
				responseLastModified = DateUtils.parseDate(response.getFirstHeader("Last-Modified").getValue());
			} 
			catch (DateParseException e) {
				return null;
			}
			
			// A server copy with the same timestamp as the local file is still downloaded; only an
			// older one is rejected.
			if (responseLastModified.before(new Date(lastModified))) {
				return null;
			}
			
			entity = response.getEntity();			
			in = entity.getContent();
			
			// Each chunk goes to memory for decoding and to the cache file, so the body is read
			// only once.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(byteArrayOutputStream, 8192);
			fileOut = new BufferedOutputStream(new FileOutputStream(getResourceFile(type)));
			
			byte[] b = new byte[8192];
			int read;
			while ((read = in.read(b)) != -1) {
				out.write(b, 0, read);
				fileOut.write(b, 0, read);
			}
			out.flush();
			fileOut.flush();

			// Returns null when the bytes are not a nine-patch, even though the file has already
			// been written.
			result = getNinePatch(byteArrayOutputStream.toByteArray());
		} 
		catch (IOException e) {
			// A download cut short leaves no file, so the next check fetches the skin again.
			if (fileOut != null) {getResourceFile(type).delete();}
			result = null;
		}
		finally {
			FileUtil.closeStream(in);
			FileUtil.closeStream(out);
			FileUtil.closeStream(fileOut);
			if (entity != null) {
				try {
					entity.consumeContent();
				}
				catch (IOException e) {
					// Ignored, the connection is released anyway
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the stored file only; nothing is downloaded here, and a missing file gives null.
	 */
	private static Drawable loadDrawable(int type) {
		Drawable drawable = null;
		File file = getResourceFile(type);
		if (file.exists()) {
			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				drawable = getNinePatch(in);
			} 
			catch (FileNotFoundException e) {
				drawable = null;
			}
			finally {
				FileUtil.closeStream(in);
			}
		}
		return drawable;
	}
	
	//-----------------------------------------------------------------------------
	
	private static Drawable getNinePatch(byte[] image) {
		return getNinePatchFromBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
	}

	//-----------------------------------------------------------------------------

	private static Drawable getNinePatch(InputStream is) {
		return getNinePatchFromBitmap(BitmapFactory.decodeStream(is));
	}

	//-----------------------------------------------------------------------------

	private static Drawable getNinePatchFromBitmap(Bitmap bitmap) {
	
		Drawable drawable = null;
		
		try {
			byte[] chunk = bitmap.getNinePatchChunk();
			// Only images that carry a nine-patch chunk become drawables; a plain PNG yields null.
			if (chunk != null && chunk.length > 0 && NinePatch.isNinePatchChunk(chunk)) {
				drawable = new NinePatchDrawable(GApp.instance.getResources(), bitmap, chunk, new Rect(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return drawable;
	}

	//-----------------------------------------------------------------------------
	
}
