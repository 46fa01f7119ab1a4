/*
 * Resolves game icons into a shared bitmap cache, keyed by local path, and in the instance form
 * also shows them on an ImageView. On a cache miss the source is chosen by path: a path starting
 * with "games/" is loaded from the app assets when the network type is 0 and downloaded otherwise.
 * Other paths are read from disk only after an MD5 check, or a size check when no MD5 is given; a
 * file that fails is deleted and downloaded again. Each download registers a listener on the
 * GameInfo that caches the icon once it arrives. The static methods read mContext, which only
 * initAllGameIcon sets.
 */
package com.selmetix.chesshall.controller.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.selmetix.chesshall.cache.GlobalBitmapCache;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GameIconComponent extends ControllerComponent {
	@SuppressWarnings("unused")
	private static final String TAG = GameIconComponent.class.getSimpleName();
	
	/**
	 * Set only by initAllGameIcon; the static setGameIconWithGame needs it for asset loading, so
	 * initAllGameIcon must run first.
	 */
	private static Context mContext;
	
	public static void initAllGameIcon(Context context, final ArrayList<GameInfo> allGameInfos){
		mContext = context;
		// The Handler belongs to the calling thread's looper, so the warm-up runs later on that
		// same thread rather than in the background.
		new Handler().post(new Runnable(){
			@Override
			public void run() {
				int limit =23;
				// With limit 23 and the inclusive test, at most 24 games are warmed: a list of 30
				// loads indices 0 through 23, and a list of 5 loads all 5.
				for (int i = 0; i < allGameInfos.size()&&i<=limit; ++i) {
					GameInfo gameInfo = allGameInfos.get(i);
					if (gameInfo != null) {
						setGameIconWithGame(gameInfo);
					}
				}
			}
			
		});
	}
	
	/**
	 * The stream is closed in the finally block even when decoding throws, and the IOException
	 * from open reaches the caller.
	 */
	private static Drawable drawableFromAsset(Context context, String path) throws IOException {
		InputStream in = context.getAssets().open(path);
		try {
			return Drawable.createFromStream(in, null);
		} finally {
			in.close();
		}
	}
	
	public static void setGameIconWithGame(GameInfo game) {
		if (game != null) {
			String iconLocalPath = game.getIconLocalPath();
			if (iconLocalPath != null && iconLocalPath.length() > 0) {
				GlobalBitmapCache cache = GlobalBitmapCache.getInstance();
				Bitmap bitmap = cache.get(iconLocalPath);
				// Only a miss does any work here; a cached bitmap is left as it is.
				if (bitmap == null) {
					if (iconLocalPath.startsWith("games/")) {
						// A nonzero network type means a download is requested instead of the
						// bundled asset; with type 0 the asset is used, and an IOException leaves
						// the cache empty.
						if(AppUtils.getNetWorkConnectType() != 0){
							downloadGameIcon(game);
						}
						else{
							try {
								Drawable drawable = drawableFromAsset(mContext, iconLocalPath);
								if (drawable != null && drawable instanceof BitmapDrawable)
									cache.put(iconLocalPath, ((BitmapDrawable)drawable).getBitmap());
							} catch (IOException e) {
				
							}
						}
					} else if (new File(iconLocalPath).exists()) {
						String iconMD5 = game.getIconMD5();
						if (iconMD5 != null && !iconMD5.isEmpty()) {
							if (AppUtils.validateFileWithMD5(iconLocalPath, iconMD5)) {
								Drawable drawable = BitmapDrawable.createFromPath(iconLocalPath);
								if (drawable != null && drawable instanceof BitmapDrawable)
									cache.put(iconLocalPath, ((BitmapDrawable)drawable).getBitmap());
							} else {
								// The mismatching file is removed before the download, so the next
								// call cannot pass the same bad file.
								LocalStorage.delete(new File(iconLocalPath));
								downloadGameIcon(game);
							}
						} else {
							// Without an MD5, the file size is used to check the local icon
							File iconFile = new File(iconLocalPath);
							// The expected size must be positive and equal the file length; a
							// recorded size of 0 always fails, so the file is deleted and fetched
							// again.
							if (game.getIconSize() > 0L && game.getIconSize() == iconFile.length()) {
								Drawable drawable = BitmapDrawable.createFromPath(iconLocalPath);
								if (drawable != null && drawable instanceof BitmapDrawable)
									cache.put(iconLocalPath, ((BitmapDrawable)drawable).getBitmap());
							} else {
								LocalStorage.delete(iconFile);
								downloadGameIcon(game);
							}
						}
					} else {
						downloadGameIcon(game);
					}
				}
			} else downloadGameIcon(game);
		}
	}
	
	private static void downloadGameIcon(GameInfo game) {
		// The listener is registered before the request is issued and stores the downloaded bitmap
		// in the cache under the path the callback reports.
		game.addOnIconDownloadedListener(new GameInfo.OnIconDownloadedListener() {
			
			@Override
			public void onIconDownloaded(String iconLocalPath, GameInfo game) {
				// Removing itself keeps the listener from firing again when the same game's icon
				// is downloaded later.
				game.removeOnIconDownloadedListener(this);
				Drawable drawable = BitmapDrawable.createFromPath(iconLocalPath);
				if (drawable != null && drawable instanceof BitmapDrawable)
					GlobalBitmapCache.getInstance().put(iconLocalPath, ((BitmapDrawable)drawable).getBitmap());
			}
		});
		GameManager.getInstance().downloadGameIcon(game.getId());
	}
	
	/**
	 * Same source selection as the static version, but it also displays the icon, sets a cached
	 * bitmap straight on the view, and takes its context from getContext().
	 */
	public void setGameIconWithGame(final ImageView imageView, GameInfo game) {
		if (imageView != null && game != null) {
			String iconLocalPath = game.getIconLocalPath();
			if (iconLocalPath != null && iconLocalPath.length() > 0) {
				GlobalBitmapCache cache = GlobalBitmapCache.getInstance();
				Bitmap bitmap = cache.get(iconLocalPath);
				if (bitmap == null) {
					if (iconLocalPath.startsWith("games/")) {
						if(AppUtils.getNetWorkConnectType() != 0){
							downloadGameIcon(imageView, game);
						}
						else{
							try {
								Drawable drawable = drawableFromAsset(getContext(), iconLocalPath);
								imageView.setImageDrawable(drawable);
								if (drawable != null && drawable instanceof BitmapDrawable)
									cache.put(iconLocalPath, ((BitmapDrawable)drawable).getBitmap());
							} catch (IOException e) {
				
							}
						}
					} else if (new File(iconLocalPath).exists()) {
						String iconMD5 = game.getIconMD5();
						if (iconMD5 != null && !iconMD5.isEmpty()) {
							if (AppUtils.validateFileWithMD5(iconLocalPath, iconMD5)) {
								// The view decodes the file itself, and the cache then reuses the
								// bitmap from the view's drawable instead of decoding it a second
								// time.
								imageView.setImageURI(Uri.parse(iconLocalPath));
								Drawable drawable = imageView.getDrawable();
								if (drawable != null && drawable instanceof BitmapDrawable)
									cache.put(iconLocalPath, ((BitmapDrawable)drawable).getBitmap());
							} else {
								LocalStorage.delete(new File(iconLocalPath));
								downloadGameIcon(imageView, game);
							}
						} else {
							// Without an MD5, the file size is used to check the local icon
							File iconFile = new File(iconLocalPath);
							if (game.getIconSize() > 0L && game.getIconSize() == iconFile.length()) {
								imageView.setImageURI(Uri.parse(iconLocalPath));
								Drawable drawable = imageView.getDrawable();
								if (drawable != null && drawable instanceof BitmapDrawable)
									cache.put(iconLocalPath, ((BitmapDrawable)drawable).getBitmap());
							} else {
								LocalStorage.delete(iconFile);
								downloadGameIcon(imageView, game);
							}
						}
					} else {
						downloadGameIcon(imageView, game);
					}
				} else imageView.setImageBitmap(bitmap);
			} else downloadGameIcon(imageView, game);
		}
	}
	
	/**
	 * The listener keeps a reference to imageView, so the view that asked is the one updated when
	 * this game's download completes.
	 */
	private void downloadGameIcon(final ImageView imageView, GameInfo game) {
		game.addOnIconDownloadedListener(new GameInfo.OnIconDownloadedListener() {
			
			@Override
			public void onIconDownloaded(String iconLocalPath, GameInfo game) {
				game.removeOnIconDownloadedListener(this);
				imageView.setImageURI(Uri.parse(iconLocalPath));
				Drawable drawable = imageView.getDrawable();
				if (drawable != null && drawable instanceof BitmapDrawable)
					GlobalBitmapCache.getInstance().put(iconLocalPath, ((BitmapDrawable)drawable).getBitmap());
			}
		});
		GameManager.getInstance().downloadGameIcon(game.getId());
	}
}
