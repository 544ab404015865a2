/*
 * Decodes image files into downscaled, upright bitmaps and recompresses bitmaps toward a size
 * limit. decodeSampledRotated first reads only the bounds and picks a power-of-two sample size
 * with calculateInSampleSize. It then decodes the image and rotates it according to its EXIF
 * orientation. compressToMaxKb is a separate step that re-encodes as JPEG at falling quality and
 * decodes the result.
 */
package com.beldavia.picture.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 图片解码类
 */
public class BitmapUtils {
	/**
	 * 计算图片压缩比例
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {  
	    // 源图片的高度和宽度  
	    final int height = options.outHeight;  
	    final int width = options.outWidth;  
	    int inSampleSize = 1;  
	    // An image already within both limits keeps sample size 1 and decodes at full size.
	    if (height > reqHeight || width > reqWidth) {  
	        // 宽高各取一半，保证加倍采样后图片的宽和高  
	        // 一定都会大于等于目标的宽和高。  
	        final int heightRatio = height / 2;  
	        final int widthRatio = width / 2;  
	        // Example: a 4000x3000 source with a 1000x750 request halves to 2000x1500. Size 1
	        // passes, so it becomes 2. At 2, 1000>=1000 and 750>=750, so it becomes 4. At 4,
	        // 500<1000, so it stops at 4, which gives 1000x750.
	        while (heightRatio / inSampleSize >= reqHeight  
	                && widthRatio / inSampleSize >= reqWidth) {  
	            inSampleSize *= 2;  
	        }  
	    }  
	    return inSampleSize;  
	}  
	/**
	 * 压缩到指定大小
	 */
	public static Bitmap compressToMaxKb(Bitmap bmp,int maxKb) throws IOException{
		Bitmap.CompressFormat cf=Bitmap.CompressFormat.JPEG;
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		try{
			int quality=100;
			bmp.compress(cf, quality, bos);
			// Integer division floors the size, so 1023 bytes counts as 0 KB. Quality steps from
			// 100 down to no lower than 10, and the result stays larger than maxKb if quality 10
			// is still too big.
			while (bos.toByteArray().length / 1024 > maxKb && quality > 10) {
                // 循环判断如果压缩后图片是否大于指定大小,大于继续压缩
                bos.reset();// 重置bos 即清空bos
                quality -= 10;// 每次都减少10
                bmp.compress(cf, quality, bos);// 这里按quality压缩，把压缩后的数据存放到bos中
            }
		}finally{
			// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read below.
			bos.close();
		}
		// Decoding the JPEG bytes yields a new bitmap that carries the compression loss.
		bmp=BitmapFactory.decodeStream(new ByteArrayInputStream(bos.toByteArray()),null,null);
		return bmp;
	}
	public static Bitmap decodeSampledRotated(File file,int width,int height)
			throws IOException{  	
		Bitmap bitmap;
		BitmapFactory.Options options;		    
		// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this only fills outWidth and outHeight and returns no
		// bitmap.
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);			        
		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = calculateInSampleSize(options, width, height);		        
		// 使用获取到的inSampleSize值再次解析图片
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			throw new IOException("Not a decodable image: " + file);
		}
		
		/** 对bitmap进行旋转 */
		// 获取照片的旋转信息
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		// 根据旋转信息进行相应的旋转
		Matrix matrix = new Matrix();
		// Only the three pure rotations change the matrix; flips and undefined orientations leave
		// it as identity.
		if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
		matrix.postRotate(90);
		} else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
		matrix.postRotate(180);
		} else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
		matrix.postRotate(270);
		}
		// A 90 or 270 degree rotation swaps the width and height, and filter=true smooths the
		// rotated pixels.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return bitmap;
	}	
}
