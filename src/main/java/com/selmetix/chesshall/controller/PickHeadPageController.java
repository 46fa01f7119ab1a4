/*
 * Lets the user choose an avatar, either one of nine bundled head images or a gallery or camera
 * photo that CropPhotoActivty crops. onCreate wires up the grid and buttons and shows the stored
 * avatar. Grid clicks and crop results only change mNewAvatar, mIsCustomAvatar and mIsChanged in
 * memory. onBackPressed saves those values to the local user info. For a bundled head it then
 * sends a change request, and if that request fails the previous avatar is put back.
 */
package com.selmetix.chesshall.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.CropPhotoActivty;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.File;

public class PickHeadPageController extends FragmentController {
	/**
	 * onActivityResult tells the three startActivityForResult flows apart by these codes. A crop
	 * result is checked before resultCode, while the other two need RESULT_OK before they go on to
	 * cropping.
	 */
	private static final int REQUEST_PICK_PHOTO = 0;
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_CROP_PHOTO = 2;
	
	private View[] mHeadPickViews;
	private View[] mHeadViews;
	private ImageView mIcon;
	/**
	 * Indexes both mHeadResIds and mHeadPickViews, so it must stay in 0..8. It stays at its last
	 * grid value even after a custom photo is chosen, so the next grid click hides the right
	 * marker.
	 */
	private int mPickedHeadIndex;
	private boolean mIsChanged;
	private boolean mIsCustomAvatar;
	/**
	 * Holds either a decimal index such as "4" for a bundled head or a file path for a cropped
	 * photo, and mIsCustomAvatar says which.
	 */
	private String mNewAvatar;
	/**
	 * Set from the stored user info in onBackPressed just before it is overwritten, so a failed
	 * upload can restore it.
	 */
	private String mOldAvatar;
	private int mOldAvatarType;
	
	private int mHeadResIds[] = { R.drawable.head1, R.drawable.head2,
			R.drawable.head3, R.drawable.head4, R.drawable.head5,
			R.drawable.head6, R.drawable.head7, R.drawable.head8,
			R.drawable.head9, };

	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		mHeadViews = new View[9];
		mHeadViews[0] = findViewById(R.id.head1);
		mHeadViews[1] = findViewById(R.id.head2);
		mHeadViews[2] = findViewById(R.id.head3);
		mHeadViews[3] = findViewById(R.id.head4);
		mHeadViews[4] = findViewById(R.id.head5);
		mHeadViews[5] = findViewById(R.id.head6);
		mHeadViews[6] = findViewById(R.id.head7);
		mHeadViews[7] = findViewById(R.id.head8);
		mHeadViews[8] = findViewById(R.id.head9);

		mHeadPickViews = new View[9];
		mHeadPickViews[0] = findViewById(R.id.image_picked1);
		mHeadPickViews[1] = findViewById(R.id.image_picked2);
		mHeadPickViews[2] = findViewById(R.id.image_picked3);
		mHeadPickViews[3] = findViewById(R.id.image_picked4);
		mHeadPickViews[4] = findViewById(R.id.image_picked5);
		mHeadPickViews[5] = findViewById(R.id.image_picked6);
		mHeadPickViews[6] = findViewById(R.id.image_picked7);
		mHeadPickViews[7] = findViewById(R.id.image_picked8);
		mHeadPickViews[8] = findViewById(R.id.image_picked9);
		
		mIcon = (ImageView) findViewById(R.id.image_headIcon);
		// Shows the first head before the stored avatar is read, and stays that way if the stored
		// value can't be parsed.
		mIcon.setImageResource(mHeadResIds[mPickedHeadIndex]);

		Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		mNewAvatar = userInfo.avatar;
		// avatar type 2: custom photo stored as a file path
		if(userInfo.avatarType == Models.AvataType.CUSTOM) {
			mIcon.setImageURI(Uri.fromFile(new File(mNewAvatar)));
		} else {
			try {
				// For a stored avatar of "4", marker 5 is shown and head5 is displayed.
				// Non-numeric text throws, the exception is ignored, and index 0 with no marker
				// remains.
				mPickedHeadIndex = Integer.parseInt(userInfo.avatar);
				mHeadPickViews[mPickedHeadIndex].setVisibility(View.VISIBLE);
				mIcon.setImageResource(mHeadResIds[mPickedHeadIndex]);
			} catch(Exception ignore){}
		}
		
		for (int i = 0; i < 9; i++) {
			final int index = i;
			mHeadViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the old marker before the index moves, so at most one marker is
					// visible.
					mHeadPickViews[mPickedHeadIndex].setVisibility(View.INVISIBLE);
					mPickedHeadIndex = index;
					mHeadPickViews[mPickedHeadIndex].setVisibility(View.VISIBLE);
					mIcon.setImageResource(mHeadResIds[mPickedHeadIndex]);
					// Uses the same decimal format that onCreate and uploaderHeadAvatar parse.
					mNewAvatar = String.valueOf(mPickedHeadIndex);
					mIsCustomAvatar = false;
					mIsChanged = true;
				}
			});
		}

		View btnGallery = findViewById(R.id.btn_photo_gallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*"); 
				((Activity) getContext()).startActivityForResult(intent, REQUEST_PICK_PHOTO); 
			}
		});
		
		View btnTakePhoto = findViewById(R.id.btn_take_photo);
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to a fixed temp.jpg, and onActivityResult rebuilds that same
				// path to hand the capture to cropping.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(LocalStorage.getAvaliableDir("imgs", 0L, false), "temp.jpg")));
				((Activity) getContext()).startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(REQUEST_CROP_PHOTO == requestCode) {
			if(resultCode == Activity.RESULT_OK) {
				// The crop activity returns the cropped file as a plain path string under "uri".
				String path = data.getStringExtra("uri");
				File file = new File(path);
				// Clearing first makes ImageView reload even when the cropped file has the same
				// path as the image already shown.
				mIcon.setImageURI(null);
				mIcon.setImageURI(Uri.fromFile(file));
				mNewAvatar = path;
				mIsCustomAvatar = true;
				mIsChanged = true;
				// A custom photo replaces the bundled head, so that head's marker is hidden.
				mHeadPickViews[mPickedHeadIndex].setVisibility(View.INVISIBLE);
			}
		} else if(resultCode == Activity.RESULT_OK) {
	    	// Both gallery and camera results pass through cropping, and its result comes back
	    	// here as REQUEST_CROP_PHOTO.
	    	Intent intent = new Intent(getContext(), CropPhotoActivty.class);
	    	switch(requestCode) {
	    	case REQUEST_PICK_PHOTO:
	    		intent.putExtra("uri", data.getData());
	    		break;
	    	case REQUEST_TAKE_PHOTO:
	    		intent.putExtra("uri", Uri.fromFile(new File(LocalStorage.getAvaliableDir("imgs", 0L, false), "temp.jpg")));
	    		break;
	    	}
	    	((Activity)getContext()).startActivityForResult(intent, REQUEST_CROP_PHOTO);
	    }
	}

	@Override
	public boolean onBackPressed() {
		Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		// Nothing is written unless a head or photo was actually picked, so opening and leaving
		// the page keeps the stored avatar.
		if (mIsChanged) {
			mOldAvatar = userInfo.avatar;
			mOldAvatarType = userInfo.avatarType;
			userInfo.avatar = mNewAvatar;
			userInfo.avatarType = (mIsCustomAvatar ? Models.AvataType.CUSTOM : Models.AvataType.DEFAULT);
			getLocalLoader().save(Models.USER_INFO, userInfo);
			// Runs after the save, because uploaderHeadAvatar reads the new values back from local
			// storage.
			uploaderHeadAvatar();
		}
		return super.onBackPressed();
	}
	
	private void uploaderHeadAvatar() {
		final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		// Only the DEFAULT type sends a request, so a custom photo is saved locally without a
		// network call.
		switch(userInfo.avatarType) {
		case Models.AvataType.DEFAULT:
			try {
				// If the stored text isn't numeric, the exception is ignored and no request or
				// loading view appears.
				final int avatarId = Integer.parseInt(userInfo.avatar);
				Protocols.ChangeAvatarReq req = new Protocols.ChangeAvatarReq();
				req.userId = userInfo.id;
				req.token = userInfo.token;
				req.avatar = String.valueOf(avatarId);
				LoadingView.show(getFragmentManager());
				getNetworkLoader().get(req, Protocols.ResponseProtocol.class, new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {

					@Override
					public void onLoadCompleted(Protocols.ResponseProtocol ack) {
						LoadingView.dismiss(getFragmentManager());
						// Listeners registered for "HEAD_CHANGED" are told the avatar changed only
						// after the server accepts it.
						EventDispatcher.dispatch("HEAD_CHANGED");
					}

					@Override
					public void onError(Protocols.ResponseProtocol ack) {
						LoadingView.dismiss(getFragmentManager());
						// Rolls local storage back to the values captured in onBackPressed, so
						// local data matches the server again.
						userInfo.avatar = mOldAvatar;
						userInfo.avatarType = mOldAvatarType;
						getLocalLoader().save(Models.USER_INFO, userInfo);
						ToastView.show(R.string.msg_upload_image_failed);
					}
					
				});
			}catch(Exception ignore){}
			break;
		}
	}
}
