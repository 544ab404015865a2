/*
 * Turns an image file into a Base64 JPEG string by decoding it downsampled and upright, optionally
 * shrinking it toward maxKb. An IOException yields an empty string.
 */
package com.beldavia.picture.image;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageEncoder {
	public static String bitmapToBase64(Bitmap bmp){
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b=baos.toByteArray();
		// DEFAULT flags wrap the output with line breaks.
		return Base64.encodeToString(b, Base64.DEFAULT);
	}
	public static String fileToBase64(File file,int width,int height,int maxKb){
		String base64="";
		try{
			Bitmap bmp=BitmapUtils.decodeSampledRotated(file,width,height);
			// A maxKb of zero or less skips the size reduction.
			if(maxKb>0)bmp=BitmapUtils.compressToMaxKb(bmp, maxKb);
			base64=bitmapToBase64(bmp);
		}catch(IOException e){
			e.printStackTrace();
		}
		return base64;
	}
}
