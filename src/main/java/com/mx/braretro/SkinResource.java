/*
 * Resolves strings, drawables, dimensions, colours and frame animations either from the app's own
 * resources or from another installed package used as a skin. Each lookup first turns a package
 * name into a context through getSkinContext. It then maps the app's resource id to the same-named
 * entry in that package, and falls back to the app's own id when the entry is missing. The single
 * shared instance must receive a context through setupSkinResource before any lookup, since every
 * path reads mContext. The overloads without a package name go through getDefaultSkinPackageName,
 * which always yields the app's own package, so they read local resources.
 */
package com.mx.braretro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;
import com.mx.garralia.utils.MxThumbnailUtils;
import com.mx.beldelix.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 皮肤加载辅助类
 * 
 */
public class SkinResource {

	/**
	 * Set only by setupSkinResource. It is the fallback source of resources and, compared by
	 * identity, the marker for the default skin in getSkinResourceId.
	 */
	private Context mContext;

	public static final String DEFAULT_SKIN_NAME = "default_skin_name";
	public static final String SKIN_BROADCAST = "com.mx.action.skin.changed";
	private static final String LOGTAG = "SkinResource";
	
	private static SkinResource skinResource = null;
	
	/**
	 * Creates the instance lazily on the first call and returns that same object on every later
	 * call.
	 */
	public static SkinResource getInstance() {
		if (skinResource == null) {
			skinResource = new SkinResource();
		}
		return skinResource;
	}
	private SkinResource() {
		
	}
	// 初始化皮肤资源
	public void setupSkinResource(Context context) {
		mContext = context;
	}
	// 获得应用程序的context

	public Context getActivity() {
		return mContext;
	}
	
	public String getString(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		return getString(packageName, resid);
	}

	/**
	 * Packages whose context creation has already failed; getSkinContext checks this list to skip
	 * further createPackageContext calls and go straight to mContext.
	 */
	private List<String> mNotFoundPackage = new ArrayList<String>();
	
	/**
	 * Removing the package makes the next lookup try createPackageContext again. The break ends
	 * the loop right after the removal, because continuing a for-each over a list that was just
	 * modified would throw ConcurrentModificationException.
	 */
	public void markAsAvailable(String pkgname) {
		for (String str : mNotFoundPackage) {
			if (str.equals(pkgname)) {
				mNotFoundPackage.remove(str);
				break;
			}
		}
	}
	/**
	 * A linear scan; each package appears at most once, because getSkinContext checks before
	 * adding it.
	 */
	public boolean hasIt(String pkgname) {
		boolean ret = false;
		for (String str : mNotFoundPackage) {
			if (str.equals(pkgname)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	/**
	 * Returns mContext for the app's own package, for a package already known to be missing, or
	 * when the lookup fails. Otherwise it returns a context over the skin package's resources.
	 */
	private Context getSkinContext(String packageName) {

		Context context = null;
		if (!packageName.equals(mContext.getPackageName())) {
			try {
				if (hasIt(packageName)) {
					Log.w(LOGTAG, "not found packatge:" + packageName + "use defualt package");
					context = mContext;
				} else {
					context = mContext.createPackageContext(packageName, 0);
				}

			} catch (PackageManager.NameNotFoundException e) {
				Log.w(LOGTAG, "not found packatge:" + packageName);
				// The package is recorded only if it is absent, so the list never holds
				// duplicates.
				if (!hasIt(packageName)) {
					mNotFoundPackage.add(packageName);
				}
				context = mContext;
			}
		} else {
			context = mContext;
		}
		return context;
	}

	public int getSkinResourceId(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		Context context = getSkinContext(packageName);
		int resourceId = getSkinResourceId(context, resid);
		return resourceId;
	}
	
	public Resources getSkinResources(){
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		Context context = getSkinContext(packageName);
		return context.getResources();
	}

	/**
	 * Matches by name rather than by number, because id values differ between packages. For
	 * R.drawable.main_frame_bg it reads the entry name main_frame_bg and the type drawable, then
	 * asks the skin package for that pair. getIdentifier returns 0 when the skin lacks the entry,
	 * and callers treat that as a miss.
	 */
	private int getSkinResourceId(Context skinContext, int localResId) {
		//如果代表默认皮肤的context
		if (skinContext == mContext) {
			return localResId;
		}

		String resName = mContext.getResources().getResourceEntryName(localResId);
		String resType = mContext.getResources().getResourceTypeName(localResId);
		int matchId = skinContext.getResources().getIdentifier(resName, resType, skinContext.getPackageName());
		return matchId;
	}

	public String getString(String packageName, int resid) {
		
		Context context = getSkinContext(packageName);
		int resourceId = getSkinResourceId(context, resid);

		// Zero means the skin has no entry of that name and type. The original id is valid only
		// against mContext, not against the skin context, so the lookup falls back to mContext.
		if (resourceId <= 0) {
			Log.w(LOGTAG, "not found resource id in package:" + packageName + "use default context");
			return mContext.getString(resid);
		}

		return context.getString(resourceId);
	}

	public Drawable getDrawable(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		Drawable drawable = getDrawable(packageName,resid);
		return drawable;
	}
	public Drawable getDrawable(String packageName, int resid) {
		Context context = getSkinContext(packageName);
		int resourceId = getSkinResourceId(context, resid);

		if (resourceId <= 0) {
			Log.w(LOGTAG, "not found resource id in package:" + packageName + "use default context");
			return mContext.getResources().getDrawable(resid);
		}

		return context.getResources().getDrawable(resourceId);
	}

	public int getDimensionPixelSize(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		return getDimensionPixelSize(packageName, resid);
	}

	public int getDimensionPixelSize(String packageName, int resid) {
		Context context = getSkinContext(packageName);
		int resourceId = getSkinResourceId(context, resid);

		if (resourceId <= 0) {
			Log.w(LOGTAG, "not found resource id in package:" + packageName + "use default context");
			return mContext.getResources().getDimensionPixelSize(resid);
		}

		return context.getResources().getDimensionPixelSize(resourceId);
	}

	public int getColor(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		return getColor(packageName, resid);
	}
	
	public int getColor(String packageName, int resid) {
		Context context = getSkinContext(packageName);
		int resourceId = getSkinResourceId(context, resid);

		if (resourceId <= 0) {
			Log.w(LOGTAG, "not found resource id in package:" + packageName + "use default context");
			return mContext.getResources().getColor(resid);
		}

		return context.getResources().getColor(resourceId);
	}

	
	/**
	 * Ignores the key and returns the app's own package. As a result every no-argument caller
	 * resolves against local resources, and isDiySkin is true only if the app package itself
	 * equals DIY_SKIN_PACKAGE_NAME.
	 */
	private String getDefaultSkinPackageName(String key) {
		return mContext.getPackageName();
	}

	/**
	 * Catches and prints the exceptions of the two-argument form, and returns null when any of
	 * them occurs.
	 */
	public Drawable getAnimationDrawable(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		Drawable ret = null;
		try {
			ret = getAnimationDrawable(packageName, resid);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	public Drawable getAnimationDrawable(String packageName, int resid) throws Resources.NotFoundException,
			XmlPullParserException, IOException {
		Context context = getSkinContext(packageName);
		int resourceId = getSkinResourceId(context, resid);
		if (resourceId <= 0) {
			Log.w(LOGTAG, "not found resource id in package:" + packageName + "use default context");
			// The XML parser and the Resources passed with it both come from mContext, so the
			// frames are inflated from the same package the animation was read from.
			return AnimationDrawable.createFromXml(mContext.getResources(), mContext.getResources().getAnimation(resid));
		}
		return AnimationDrawable.createFromXml(context.getResources(), context.getResources().getAnimation(resourceId));
	}

	public static final String DIY_SKIN_PACKAGE_NAME = "com.mx.garralia.skin.diy";
	public static final boolean ENABLE = false;
	public boolean isDiySkin() {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		if (packageName != null && DIY_SKIN_PACKAGE_NAME.equals(packageName)) {
			return true;
		}
		return false;
	}
	
	public Drawable getDiySkinDrawable(){
		// The image path comes from the "skin" preferences under "diy_skin_pic". With no path,
		// main_frame_bg is taken from the DIY package, or from the app's own resources when that
		// package or entry is missing.
		SharedPreferences preferences = mContext.getSharedPreferences("skin",0);
		String filepath = preferences.getString("diy_skin_pic", null);
		if (filepath == null || "".equals(filepath)) {
			return this.getDrawable(DIY_SKIN_PACKAGE_NAME,
					R.drawable.main_frame_bg);
		}
		Bitmap map = null;
		try {
			map = BitmapFactory.decodeFile(filepath);
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
			// Retries with inSampleSize 2, which halves width and height: a 2000x1000 image
			// decodes as 1000x500, using a quarter of the pixels.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			map = BitmapFactory.decodeFile(filepath,options);
		}
		
		WindowManager manage = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = manage.getDefaultDisplay();
		int orientation = display.getOrientation();
		Log.i("wh", "orientation: "+orientation);
		// In a landscape rotation the bitmap is passed, with the current screen width and height,
		// to MxThumbnailUtils.extractThumbnail. In portrait it is kept as decoded.
		if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
			int height = AppUtils.getCurScreenHeight(mContext);
			int width = AppUtils.getCurScreenWidth(mContext);
			
			map = MxThumbnailUtils.extractThumbnail(map,width,height);
		}
		
		return new BitmapDrawable(map);
	}

}
