package com.selmetix.chesshall.controller;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's legacy ImageDecoder leaves the file-descriptor source of this API level
 * unimplemented (ImageView.setImageURI on a file comes through it); here it decodes from the
 * descriptor's stream, as the shadow does for stream sources.
 */
@Implements(ImageDecoder.class)
public class FdImageDecoder extends ShadowImageDecoder {

	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
		return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
	}
}
