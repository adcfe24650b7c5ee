/*
 * Offers a dialog to pick a gallery image or take a camera photo, and starts the matching activity
 * from the given fragment with PICK_IMAGE or TAKE_PICTURE. The host passes the activity result to
 * the static onResult. For a pick, onResult hands the chosen image's stream to Tools.storeImage;
 * for a photo, it copies the camera file into the cache folder under the given filename. Either
 * way it shows a subsampled preview in the ImageView. pick and onResult share state only through
 * the static mImageUri.
 */
package com.galtevex.aircosmos.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.Toast;

import com.galtevex.aircosmos.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PicturePicker {
	public static final int PICK_IMAGE = 456;
	public static final int TAKE_PICTURE = 457;

	/**
	 * Set when the camera option is chosen and read by the TAKE_PICTURE branch of onResult. It
	 * stays null until a photo is requested.
	 */
	public static Uri mImageUri;

	public void pick(final Activity activity, final Fragment fragment) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Participez");
		String[] choices = new String[] { "Choisir une photo",
				"Prendre une photo" };

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into choices: 0 picks from the gallery, 1 opens the camera.
				switch (which) {
				case 0:
					Intent intentChooser = new Intent();
					intentChooser.setType("image/*");
					intentChooser.setAction(Intent.ACTION_GET_CONTENT);
					fragment.startActivityForResult(Intent.createChooser(
							intentChooser, "Choisir une photo avec:"),
							PICK_IMAGE);
					dialog.dismiss();
					break;
				case 1:
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					File photo = null;
					try {
						// place where to store camera taken picture
						photo = new File(Environment
								.getExternalStorageDirectory()
								+ "/"
								+ activity.getString(R.string.cache_folder)
								+ "/tmp.jpg");
						// Removes any tmp.jpg left from an earlier shot before the camera writes a
						// new one.
						photo.delete();
					} catch (Exception e) {
						Logger.l("PicturePicker: Can't create file to take picture!");
						Toast.makeText(
								activity,
								"Please check SD card! Image shot is impossible!",
								Toast.LENGTH_LONG).show();
					}
					mImageUri = Uri.fromFile(photo);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
					fragment.startActivityForResult(intent,
							TAKE_PICTURE);
					dialog.dismiss();
					break;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * The decoder rounds inSampleSize down to a power of two, so 10 acts as 8. Example: a
	 * 4000x3000 image decodes at 500x375.
	 */
	public static Bitmap getBitmap(String fname) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 10;
		return BitmapFactory.decodeFile(fname, options);
	}

	/**
	 * The view must carry a tag, and its text becomes the stored file name.
	 */
	public static void onResult(Activity activity, int requestCode,
			int resultCode, Intent data, ImageView view) {
		onResult(activity, requestCode, resultCode, data, view,
				view.getTag().toString());
	}

	public static void onResult(Activity activity, int requestCode,
			int resultCode, Intent data, ImageView view, String filename) {
		InputStream is;
		Bitmap bitmap;
		switch (requestCode) {
		case PICK_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				try {
					is = activity.getContentResolver().openInputStream(
							data.getData());
					// The preview decodes the returned directory joined with "/" and filename.
					String dirname = Tools.storeImage(activity, filename, is);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 10;
					bitmap = BitmapFactory.decodeFile(dirname + "/"
							+ filename, options);
					is.close();
					view.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// A non-OK result, such as a cancelled pick, resets the view to the placeholder
				// picture.
				if (view != null) {
					view.setImageResource(R.drawable.report_btn_picture);
				}
			}
			break;

		case TAKE_PICTURE:
			activity.getContentResolver().notifyChange(mImageUri, null);
			try {
				File src = new File(mImageUri.toString().replace("file:", ""));
				File dst = new File(Environment.getExternalStorageDirectory()
						+ "/" + activity.getString(R.string.cache_folder) + "/"
						+ filename);
				// The temporary shot is deleted only after a reported successful copy. A failed
				// copy shows an error dialog, and any exception shows a toast instead.
				if (Tools.copyFile(src, dst)) {
					src.delete();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 10;
					bitmap = BitmapFactory.decodeFile(dst.getAbsolutePath(),
							options);
					view.setImageBitmap(bitmap);
				} else {
					new AlertDialog.Builder(activity)
							.setTitle(R.string.error)
							.setMessage(R.string.photo_error).create().show();
				}
			} catch (Exception e) {
				Toast.makeText(activity, "Failed to load", Toast.LENGTH_SHORT)
						.show();
				Logger.l("Picture picker failed to load image");
			}
			break;
		default:
			break;
		}
	}
}
