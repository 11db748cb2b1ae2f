package com.dorlavex.hostel.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.solvoria.common.ObjectType;
import com.dorlavex.hostel.Constants;
import com.dorlavex.hostel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Picture helpers: the cache layout of pictures (<TYPE>/<id>/<file>, the same as on the FTP
 * server), bitmap file IO, the camera / gallery / crop requests and picture decorations.
 */
public class ImageUtils {
	private static final Logger logger = Logger.getLogger(ImageUtils.class);

	/**
	 * e.g. E_Hostel/12
	 */
	public static String getDir(ObjectType type, long objectId) {
		return type.name() + "/" + objectId;
	}

	/**
	 * e.g. E_Hostel/12/_headphoto.png
	 */
	public static String getHeadPhotoPath(ObjectType type, long objectId) {
		return getPictureUri(type, objectId, Constants.GenericHeadPhotoFileName);
	}

	public static String getPictureUri(ObjectType type, long objectId, String filename) {
		return getDir(type, objectId) + "/" + filename;
	}

	/**
	 * Returns null when the file is missing or does not decode.
	 */
	public static Bitmap bitmapFromFile(String path) {
		if (path == null) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the bitmap as PNG, replacing the file. Returns false when it can't be written.
	 */
	public static boolean bitmap2File(Bitmap bitmap, String path) {
		boolean ret = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			ret = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			logger.error("@ERROR#write bitmap failed " + path);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * The camera writes its shot to a temp file in the app folder (FileUtils.deleteTempImageFiles
	 * removes such files); the returned uri names it. The result comes back with request code
	 * REQUEST_CODE_PICK_FROM_CAMERA.
	 */
	public static Uri startCamera(Activity activity) {
		File tmp = new File(FileUtils.getAppBaseDir(), "tmp_" + System.currentTimeMillis() + ".jpg");
		Uri uri = Uri.fromFile(tmp);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, Constants.REQUEST_CODE_PICK_FROM_CAMERA);
		return uri;
	}

	/**
	 * The picked picture's uri comes back as the result's data, with request code
	 * REQUEST_CODE_PICK_FROM_GALLERY.
	 */
	public static void startGallery(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent, Constants.REQUEST_CODE_PICK_FROM_GALLERY);
	}

	/**
	 * Asks a crop app for a square crop of the picture. The cropped Bitmap comes back in the
	 * result's extra "data", with request code REQUEST_CODE_CROP_IMAGE.
	 */
	public static void cropImage(Activity activity, Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(
				Intent.createChooser(intent, activity.getString(R.string.choose_crop_app)),
				Constants.REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * Shows the photo (or the default picture when it is null) large in a dialog; a tap closes it.
	 */
	public static void showBigHeadPhoto(Activity activity, Bitmap photo, int defaultResId) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.big_head_photo_layout);
		ImageView iv = (ImageView) dialog.findViewById(R.id.head_photo);
		if (photo != null) {
			iv.setImageBitmap(photo);
		} else {
			iv.setImageResource(defaultResId);
		}
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The picture with its mirror image below it: the lower half turned upside down, fading out
	 * downwards. Null when the drawable is no bitmap.
	 */
	public static Bitmap reversePicture(Context context, int drawableId) {
		Bitmap original = BitmapFactory.decodeResource(context.getResources(), drawableId);
		if (original == null) {
			return null;
		}
		int width = original.getWidth();
		int height = original.getHeight();
		int half = Math.max(1, height / 2);

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(original, 0, height - half, width, half, matrix, false);

		Bitmap result = Bitmap.createBitmap(width, height + half, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height, null);

		// fade the reflection out
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height, 0, height + half,
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, height + half, paint);
		return result;
	}
}
