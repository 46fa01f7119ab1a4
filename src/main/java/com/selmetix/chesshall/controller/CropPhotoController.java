/*
 * Loads an image from a content Uri into an ImageView and lets the user pan it with one finger and
 * pinch-zoom it with two by editing an image matrix. On confirm, it crops the part under the cover
 * view's crop rectangle, scales it to a small square, saves it as the local avatar and uploads it.
 * Touch state (mMatrix, mSavedMatrix, mode, start, mid, oldDist) is shared across touch events.
 * The previous avatar is kept in mOldAvatar/mOldAvatarType so the upload failure paths can restore
 * it.
 */
package com.selmetix.chesshall.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.controller.component.DiamondsMission;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.network.ImageUploadExecutor;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.custom.CoverView;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CropPhotoController extends ActivityController {

	private static final String TAG = CropPhotoController.class.getSimpleName();

	/**
	 * Gesture modes: NONE ignores moves, DRAG pans from a one-finger press, ZOOM scales after a
	 * second finger lands.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private CoverView mCoverView;
	private ImageView mPhoto;

	/**
	 * mMatrix is the live transform shown by mPhoto; mSavedMatrix is a snapshot taken when a
	 * gesture starts, so each move is rebuilt from the snapshot rather than adding to earlier
	 * moves.
	 */
	private Matrix mMatrix = new Matrix();
	private Matrix mSavedMatrix = new Matrix();
	private int mode = NONE;

	/**
	 * start is the first finger's down point for panning; mid is the two-finger midpoint used as
	 * the zoom pivot; oldDist is the finger spacing when the second finger landed.
	 */
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist;

	/**
	 * Avatar value and type saved before the use button overwrites them, written back if the
	 * upload or avatar change fails.
	 */
	private String mOldAvatar;
	private int mOldAvatarType;

	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);

		mCoverView = (CoverView) findViewById(R.id.cover_view);
		mPhoto = (ImageView) findViewById(R.id.photo);
		mPhoto.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				ImageView photo = (ImageView) view;
				// Masking drops the pointer index bits, so POINTER_DOWN/UP match whichever finger
				// caused them.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mSavedMatrix.set(mMatrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						mMatrix.set(mSavedMatrix);
						// The offset is the total distance since the press, applied to the
						// snapshot; a press at (100,200) moved to (130,180) shifts the image by
						// (30,-20).
						mMatrix.postTranslate(event.getX() - start.x,
								event.getY() - start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						// Spacings of 10 px or less are ignored to avoid extreme ratios; fingers
						// that start 100 px apart and are now 150 px apart give a scale of 1.5
						// about mid.
						if (newDist > 10f) {
							float scale = newDist / oldDist;
							float[] values = new float[9];
							mSavedMatrix.getValues(values);
							mMatrix.set(mSavedMatrix);
							mMatrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture, and moves are ignored until the next
				// first-finger press.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// ZOOM is entered only when oldDist exceeds 10, so the later newDist / oldDist
					// never divides by a tiny value.
					if (oldDist > 10f) {
						mSavedMatrix.set(mMatrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				}

				photo.setImageMatrix(mMatrix);

				return true;
			}
		});
		// Posting delays loading until the view has been laid out, since loadPhoto needs mPhoto's
		// width and height.
		mPhoto.post(new Runnable() {
			@Override
			public void run() {
				Uri uri = getArgments().getParcelable("uri");
				loadPhoto(uri);
			}
		});

		View btnExit = findViewById(R.id.btn_exit);
		AppUtils.setClickZoomEffect(btnExit);
		btnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View btn) {
				finish();
			}
		});

		View btnUse = findViewById(R.id.btn_use);
		AppUtils.setClickZoomEffect(btnUse);
		btnUse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View btn) {
				// The drawing cache is the view as displayed, with the user's pan and zoom already
				// applied, so the crop rectangle is taken from what is on screen.
				mPhoto.buildDrawingCache();
				Bitmap bitmap = mPhoto.getDrawingCache();
				if (bitmap != null) {
					bitmap = cropPhoto(mPhoto.getDrawingCache());

					mPhoto.destroyDrawingCache();
					// The cropped image is written as head.jpg in the imgs directory, and temp.jpg
					// there is removed.
					File imgsDir = LocalStorage.getAvaliableDir("imgs", 0,
							false);
					File file = new File(imgsDir, "head.jpg");
					LocalStorage.writeBitmap(file, bitmap);
					LocalStorage.delete(new File(imgsDir, "temp.jpg"));

					// The old avatar is remembered before the new path is saved with type CUSTOM,
					// so uploaderHeadAvatar always takes its CUSTOM branch from here.
					Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,
							Models.UserInfo.class);
					mOldAvatar = userInfo.avatar;
					mOldAvatarType = userInfo.avatarType;
					userInfo.avatar = file.getAbsolutePath();
					userInfo.avatarType = Models.AvataType.CUSTOM;

					getLocalLoader().save(Models.USER_INFO, userInfo);

					uploaderHeadAvatar();
				}
			}
		});
	}

	/**
	 * Drawing the source at (-left, -top) into a bitmap the size of the rectangle keeps only the
	 * pixels under it. The int casts truncate fractional sizes.
	 */
	private Bitmap cropPhoto(Bitmap sourceBitmap) {
		RectF cropRect = mCoverView.getCropRect();
		Bitmap croppedBitmap = Bitmap.createBitmap((int) cropRect.width(),
				(int) cropRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(croppedBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(sourceBitmap, -cropRect.left, -cropRect.top, paint);

		// The result is a 77 dp square; at density 2.0 that is 154 x 154 px.
		float dstSize = 77 * getContext().getResources().getDisplayMetrics().density;
		croppedBitmap = scalePhoto(croppedBitmap, dstSize, dstSize);

		return croppedBitmap;
	}

	/**
	 * Width and height are scaled independently, so a source that is not square is stretched: 300
	 * x 200 to 154 x 154 uses factors 0.513 and 0.77. The source is recycled when a new bitmap
	 * comes back, and returned itself if the result is null.
	 */
	private Bitmap scalePhoto(Bitmap sourceBitmap, float dstWidth,
			float dstHeight) {
		int w = sourceBitmap.getWidth();
		int h = sourceBitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = (dstWidth / w);
		float scaleHeight = (dstHeight / h);
		matrix.postScale(scaleWidht, scaleHeight);
		Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, w, h,
				matrix, true);

		if (resultBitmap != null) {
			sourceBitmap.recycle(); // 释放原位图
		} else {
			resultBitmap = sourceBitmap;
		}

		return resultBitmap;
	}

	private void loadPhoto(Uri photoUri) {
		// With no Uri the screen closes with RESULT_CANCELED.
		if (photoUri == null) {
			getContext().setResult(Activity.RESULT_CANCELED);
			CropPhotoController.this.finish();
			return;
		}

		ContentResolver cr = getContext().getContentResolver();
		InputStream in = null;

		try {
			in = cr.openInputStream(photoUri);

			BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
			// First pass reads only the dimensions, to choose a sample size before decoding the
			// full image.
			bmpOptions.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(in, null, bmpOptions);

			DisplayMetrics dm = getContext().getResources()
					.getDisplayMetrics();
			int targetWidth = dm.widthPixels;
			// Aims for about twice the screen width; a 4000 px wide image on a 1080 px screen
			// gives 8000 / 1080 = 7, which the decoder rounds down to a power of two (4). Images
			// narrower than half the screen give 0, meaning no subsampling.
			int sampleSize = bmpOptions.outWidth * 2 / targetWidth;
			bmpOptions.inSampleSize = sampleSize;
			bmpOptions.inJustDecodeBounds = false;

			// The bounds pass consumed the stream, so it is reopened for the real decode.
			in.close();
			in = cr.openInputStream(photoUri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, bmpOptions);

			mPhoto.setImageBitmap(bitmap);

			// After the full decode, outWidth/outHeight hold the decoded size. The image is fitted
			// to the view width and centred vertically: a 1000 x 750 bitmap in a 1080 x 1920 view
			// scales by 1.08 to 810 px high and is shifted down (1920 - 810) / 2 = 555 px.
			float scale = (float) mPhoto.getWidth() / bmpOptions.outWidth;
			mMatrix.postScale(scale, scale);
			mMatrix.postTranslate(0F, (mPhoto.getHeight() - bmpOptions.outHeight * scale) / 2F);
			mPhoto.setImageMatrix(mMatrix);
		} catch (Exception e) {
			// Any failure is only logged, and the screen stays open without an image.
			Log.e(TAG, "Load photo failed!", e);
		} finally {
			if ( in != null) {
				try { in.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Distance between the first two pointers; midPoint below averages the same two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Reads the saved user info and, depending on avatarType, either sends the chosen default
	 * index or uploads the custom file and then sends the returned avatar value. A loading view
	 * stays up until a callback dismisses it.
	 */
	private void uploaderHeadAvatar() {
		LoadingView.show(getFragmentManager());

		final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);

		switch (userInfo.avatarType) {
		case Models.AvataType.DEFAULT:
			try {
				// For DEFAULT the stored avatar must parse as an integer index; if it does not,
				// the exception is swallowed and no request is sent.
				int headImageIndex = Integer.parseInt(userInfo.avatar);

				Protocols.ChangeAvatarReq req = new Protocols.ChangeAvatarReq();
				req.userId = userInfo.id;
				req.token = userInfo.token;
				req.avatar = String.valueOf(headImageIndex);

				getNetworkLoader().get(req, Protocols.ResponseProtocol.class,
						new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {

							@Override
							public void onLoadCompleted(Protocols.ResponseProtocol ack) {
								LoadingView.dismiss(getFragmentManager());
								EventDispatcher.dispatch("HEAD_CHANGED");
							}

							@Override
							public void onError(Protocols.ResponseProtocol ack) {
								// On error the fields are reloaded from disk and saved again, so
								// memory and disk agree.
								LoadingView.dismiss(getFragmentManager());

								// 同步内存数据和本地缓存数据
								Models.UserInfo infoInDisk = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
								userInfo.avatar = infoInDisk.avatar;
								userInfo.avatarType = infoInDisk.avatarType;
								getLocalLoader().save(Models.USER_INFO, userInfo);

								ToastView.show(R.string.msg_upload_image_failed);
							}
						});

			} catch (Exception e) {
			}
			break;

		case Models.AvataType.CUSTOM:
			// Final so the callbacks below can delete the cropped file on failure and return its
			// path.
			final File file = new File(userInfo.avatar);
			RequestQueue.getInstance().add(new ImageUploadExecutor(file, new ImageUploadExecutor.ImageUploadCallback() {

				@Override
				public void onUploadCompleted(boolean isSuccess, final String avatar) {
					// Only a successful upload reports the mission and sends the change request,
					// carrying the avatar value returned by the upload rather than the local path.
					if (isSuccess) {
						getComponent(DiamondsMission.class).sendMissionCompleteToServer(getContext(),
								19, false, null);

						Protocols.ChangeAvatarReq req = new Protocols.ChangeAvatarReq();
						req.userId = userInfo.id;
						req.token = userInfo.token;
						req.avatar = avatar;
						getNetworkLoader().get(req, Protocols.ResponseProtocol.class,
								new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {

									@Override
									public void onLoadCompleted(Protocols.ResponseProtocol ack) {
										LoadingView.dismiss(getFragmentManager());

										// 同步内存数据和本地缓存数据
										Models.UserInfo infoInDisk = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
										infoInDisk.avatar = userInfo.avatar;
										infoInDisk.avatarType = userInfo.avatarType;
										getLocalLoader().save(Models.USER_INFO, userInfo);

										EventDispatcher.dispatch("HEAD_CHANGED");

										// The caller gets the local cropped file path as the "uri"
										// extra with RESULT_OK.
										Intent intent = new Intent();
										intent.putExtra("uri", file.getAbsolutePath());
										setResult(Activity.RESULT_OK, intent);
										finish();
									}

									@Override
									public void onError(Protocols.ResponseProtocol ack) {
										LoadingView.dismiss(getFragmentManager());

										// A failed avatar change deletes the cropped file,
										// restores the previous avatar and type, and closes the
										// screen.
										LocalStorage.delete(file); // 删除本地经过裁剪的图片文件
										// 同步内存数据和本地缓存数据
										userInfo.avatar = mOldAvatar;
										userInfo.avatarType = mOldAvatarType;
										getLocalLoader().save(Models.USER_INFO, userInfo);

										ToastView.show(R.string.msg_upload_image_failed);

										finish();
									}
								});
					} else {
						// A failed upload takes the same rollback as a failed change request,
						// without contacting the server again.
						LoadingView.dismiss(getFragmentManager());

						LocalStorage.delete(file); // 删除本地经过裁剪的图片文件
						// 同步内存数据和本地缓存数据
						userInfo.avatar = mOldAvatar;
						userInfo.avatarType = mOldAvatarType;
						getLocalLoader().save(Models.USER_INFO, userInfo);

						ToastView.show(R.string.msg_upload_image_failed);

						finish();
					}
				}
			}));
		}
	}
}
