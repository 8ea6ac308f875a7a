/*
 * Fetches images over HTTP in two ways: one copies the response bytes into a file and reports
 * success, the other decodes a bitmap scaled down to fit a given ImageView. The scaled path reads
 * the stream twice. The first read gets only the image bounds. After the buffered stream is
 * rewound, the second read decodes the sampled pixels, with ImageSizeUtil supplying the view size
 * and the sample factor.
 */
package com.brivonix.bee.bee.api.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImgUtils {
	/**
	 * 下载图片
	 * 
	 * @param urlStr
	 * @param target
	 * @return 是否下载成功
	 */
	public static boolean downloadImgByUrl(String urlStr, File target) {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();
			fos = new FileOutputStream(target);
			// Copies in 512-byte chunks; a 1300-byte image takes reads of 512, 512 and 276 bytes
			// before read returns -1.
			byte[] buf = new byte[512];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
			// Returns true only when the whole stream was written; any exception falls through to
			// false and may leave a partial file at target.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * 压缩BitMap对象,按ImageView的大小采样
	 * 
	 * @param urlStr
	 * @param imageview
	 * @return 返回压缩后的bitmap
	 */
	public static Bitmap downloadImgByUrl(String urlStr, ImageView imageview) {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			is=new BufferedInputStream(conn.getInputStream());
			// No mark limit, so the reset below works however far the header read goes.
			is.mark(Integer.MAX_VALUE);
			// 获取图片
			
			//先获得图片的的宽和高 ，但是还不加载到内存
			BitmapFactory.Options opts=new BitmapFactory.Options();
			opts.inJustDecodeBounds=true;
			// With inJustDecodeBounds set, this fills outWidth and outHeight without allocating
			// pixels but still consumes stream bytes, hence the reset below.
			BitmapFactory.decodeStream(is,null,opts);
			ImageSizeUtil.ImageSize imageViewSize=ImageSizeUtil.getImageViewSize(imageview);
			
			int width =imageViewSize.width;
			int height =imageViewSize.height;
			// A sample factor of 4 decodes a 1600×1200 image as 400×300.
			opts.inSampleSize = ImageSizeUtil.caculateInSampleSize(opts,width,height);
			opts.inJustDecodeBounds = false;
			is.reset();
			// 重新decode 第一次是不存储 ，第二次才存储
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
		return null;
	}
}
