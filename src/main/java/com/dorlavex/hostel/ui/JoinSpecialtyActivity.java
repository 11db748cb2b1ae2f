/*
 * Collects a submission form for a new specialty entry: a name, an optional description, a
 * category picked from a list, a province, city and xian address returned by CitySelectActivity,
 * and a required photo. The photo is taken with the camera or chosen from the gallery, then
 * cropped. The results of these child activities all arrive in onActivityResult, which either
 * fills the address fields or drives the capture-to-crop chain and stores the cropped bitmap as a
 * PNG. The OK button runs validate and then save, which writes the form as XML through
 * Utils.save2FtpDir and, on success, copies the photo alongside and closes the screen. Temporary
 * image files are removed when the photo is deleted, after a successful save, and in onDestroy.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavex.hostel.Constants;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.FileUtils;
import com.dorlavex.hostel.util.ImageUtils;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class JoinSpecialtyActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(JoinSpecialtyActivity.class);

	/**
	 * Request code passed to CitySelectActivity and matched in onActivityResult alongside the
	 * Constants image request codes.
	 */
	private static final int REQUEST_CODE_SELECT_CITY = 0;

	private EditText mAddressTV;
	private EditText mName;
	private TextView mDescriptionTV;
	private TextView mCategoryTV;
	private FragmentManager mFm;
	private ImageView mHeadPhotoIV;
	private View mHeadPhotoLayout;
	private ImageView mDeleteHeadPhotoIV;
	/**
	 * Set by startCamera before the camera opens, or from the gallery result, and then handed to
	 * ImageUtils.cropImage.
	 */
	private Uri mImageCaptureUri;
	private Bitmap mCroppedImage;
	/**
	 * Non-null only after a crop was saved to disk; validate requires it, asXml records its name,
	 * and save copies it. Deleting the photo sets it back to null.
	 */
	private File mCroppedImageFile;

	/**
	 * Address parts filled from CitySelectActivity's result, with their suffix trimmed; validate
	 * checks only mShi, while asXml writes all three.
	 */
	private String mShi;
	private String mXian;
	private String mProvince;
	private Button mOk;

	private MyBaseApplication appInstance;
	private MyDialog mProgressDialog;
	private View mAddressLayout;
	private View mSetHeadPhotoLayout;

	public static void selfStartWithIntent(Context context) {
		Intent intent = new Intent(context, JoinSpecialtyActivity.class);
		context.startActivity(intent);
	}

	private ActivityLogoutReceiver mLoggedOutReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.debug("onCreate");

		// Both window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.join_specialty_activity_layout);
		// Assigned before updateHeaderFragmentName, which begins its transaction on it.
		mFm = getSupportFragmentManager();
		appInstance = (MyBaseApplication) getApplication();
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		updateHeaderFragmentName();

		displayUi();
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");

		mLoggedOutReceiver.unregister();
		// Removes any photo left over when the screen closes without a successful save.
		FileUtils.deleteTempImageFiles();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		logger.debug("onStart");
	}

	@Override
	protected void onStop() {
		logger.debug("onStop");
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		logger.debug("onResume");
		// The analytics agent expects each onResume call to be matched by onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		logger.debug("onPause");

		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult " + requestCode + "," + resultCode);

		// A cancelled city selection clears and hides the address field, so validate then reports
		// select_address; cancelled image steps leave the current photo untouched.
		if (resultCode != Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_CITY) {
				mAddressTV.setText(null);
				mAddressTV.setVisibility(View.GONE);
			}
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_SELECT_CITY:
			mProvince = data.getStringExtra("province");
			mShi = data.getStringExtra("city");
			mXian = data.getStringExtra("xian");

			final String sheng = getResources().getString(R.string.sheng);
			final String shi = getResources().getString(R.string.shi);
			final String xian = getResources().getString(R.string.xian);

			// drop the administrative-level suffix from each name
			if (mShi.length() > 2 && (mShi.endsWith(shi) || mShi.endsWith(xian))) {
				// Example: with a one-character suffix, a six-character name keeps its first five
				// characters; names of length 2 or less are never trimmed.
				mShi = mShi.substring(0, mShi.length() - shi.length());
			}
			if (mXian.length() > 2 && (mXian.endsWith(shi) || mXian.endsWith(xian))) {
				mXian = mXian.substring(0, mXian.length() - xian.length());
			}
			if (mProvince.length() > 2 && (mProvince.endsWith(sheng) || mProvince.endsWith(shi))) {
				mProvince = mProvince.substring(0, mProvince.length() - sheng.length());
			}

			// The field shows the three parts joined by hyphens, e.g. A-B-C for province A, mShi B
			// and mXian C.
			mAddressTV.setText(mProvince + "-" + mShi + "-" + mXian);
			mAddressTV.setVisibility(View.VISIBLE);
			break;

		case Constants.REQUEST_CODE_PICK_FROM_CAMERA:
			// The camera wrote to the URI created in startCamera, so data is not read here; the
			// crop comes back as REQUEST_CODE_CROP_IMAGE.
			ImageUtils.cropImage(this, mImageCaptureUri);
			break;
		case Constants.REQUEST_CODE_PICK_FROM_GALLERY:
			// The gallery returns the chosen image's URI in the result intent.
			mImageCaptureUri = data.getData();

			ImageUtils.cropImage(this, mImageCaptureUri);
			break;
		case Constants.REQUEST_CODE_CROP_IMAGE:
			Bundle extras = data.getExtras();

			if (extras != null) {
				// The cropped bitmap arrives inline under the "data" extra and is written to a
				// file at once, so validate and save can rely on the file.
				mCroppedImage = extras.getParcelable("data");
				mCroppedImageFile = saveBitmap(mCroppedImage);

				if (mCroppedImageFile != null) {
					mHeadPhotoIV.setImageBitmap(mCroppedImage);
					mHeadPhotoLayout.setVisibility(View.VISIBLE);
					logger.debug("new png file: " + mCroppedImageFile.getAbsolutePath());
				} else {
					Toast.makeText(JoinSpecialtyActivity.this, R.string.crop_image_failed, Toast.LENGTH_SHORT).show();
				}
			} else {
				// No extras means no image; clearing the file makes validate ask for a picture
				// again.
				mCroppedImageFile = null;
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Writes the bitmap as PNG to a file in the app base directory, named after the user's unique
	 * id, so each new crop for the same user overwrites the previous one. Returns the file, or
	 * null if opening or writing throws; the stream is closed on both paths.
	 */
	private File saveBitmap(Bitmap bmp) {
		logger.debug("saveBitmap");

		FileOutputStream out = null;
		try {
			File f = new File(FileUtils.getAppBaseDir(), "specialty_pic_" + appInstance.getUniqUserId() + ".png");
			out = new FileOutputStream(f.getAbsolutePath());
			if (bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				out.flush();
			}

			return f;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private void displayUi() {
		logger.debug("displayUi");

		mOk = (Button) findViewById(R.id.ok_btn);
		mOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is saved unless every check in validate passes; validate shows its own
				// error dialog.
				if (validate()) {
					save();
				}
			}
		});

		mAddressLayout = findViewById(R.id.address_layout);
		mAddressLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The result arrives in onActivityResult under REQUEST_CODE_SELECT_CITY.
				CitySelectActivity.selfStartForResult(JoinSpecialtyActivity.this, REQUEST_CODE_SELECT_CITY);
			}
		});

		mAddressTV = (EditText) findViewById(R.id.address);
		mDescriptionTV = (TextView) findViewById(R.id.description);
		mCategoryTV = (TextView) findViewById(R.id.category);
		mCategoryTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectCategoryDialog();
			}
		});

		mName = (EditText) findViewById(R.id.name);

		mSetHeadPhotoLayout = findViewById(R.id.set_head_photo_layout);
		mSetHeadPhotoLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(JoinSpecialtyActivity.this);
				builder.setTitle(R.string.set_head_photo);
				builder.setItems(R.array.select_pictures, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						// Item 0 opens the camera and keeps the URI it will write to; item 1 opens
						// the gallery, whose result supplies the URI instead.
						switch (item) {
						case 0:
							mImageCaptureUri = ImageUtils.startCamera(JoinSpecialtyActivity.this);
							break;
						case 1:
							ImageUtils.startGallery(JoinSpecialtyActivity.this);
							break;
						default:
							break;
						}
					}
				});
				builder.setNegativeButton(R.string.btn_cancel, null);
				final AlertDialog alert = builder.create();
				alert.show();
			}
		});

		mHeadPhotoLayout = findViewById(R.id.head_photo_layout);
		// Stays hidden until a crop is saved in onActivityResult.
		mHeadPhotoLayout.setVisibility(View.GONE);
		mHeadPhotoIV = (ImageView) findViewById(R.id.head_photo_iv);
		mDeleteHeadPhotoIV = (ImageView) findViewById(R.id.delete_head_photo_iv);
		mDeleteHeadPhotoIV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the file as well as the view makes validate require a new picture.
				mHeadPhotoIV.setImageBitmap(null);
				mHeadPhotoLayout.setVisibility(View.GONE);
				FileUtils.deleteTempImageFiles();
				mCroppedImageFile = null;
			}
		});

	}

	/**
	 * Names the XML after the current time in milliseconds, e.g. specialty_1000.xml at 1000 ms. On
	 * failure the form stays open for another try. On success the photo is copied under its own
	 * name, matching the one the pictures element records; then temporary files are deleted and
	 * the activity finishes.
	 */
	private void save() {
		logger.debug("save");

		long id = System.currentTimeMillis();
		boolean result = Utils.save2FtpDir("specialty_" + id + ".xml", asXml());
		if (!result) {
			Toast.makeText(JoinSpecialtyActivity.this, R.string.upload_fail, Toast.LENGTH_SHORT).show();
		} else {
			if (mCroppedImageFile != null) {
				File destFile = new File(FileUtils.createCrashDir(), mCroppedImageFile.getName());
				FileUtils.copyFile(mCroppedImageFile, destFile, true);
			}

			Toast.makeText(JoinSpecialtyActivity.this, R.string.thanks_info, Toast.LENGTH_SHORT).show();

			FileUtils.deleteTempImageFiles();
			finish();
		}
	}

	private boolean validate() {
		logger.debug("validate");

		// -1 marks no error; the checks run in order and the first failure picks the message.
		int errId = -1;

		// mShi stays set after a cancelled reselection while the address text is cleared, so both
		// are checked.
		if (TextUtils.isEmpty(mShi)) {
			errId = R.string.select_address;
		} else if (TextUtils.isEmpty(mAddressTV.getText().toString())) {
			errId = R.string.select_address;
		} else if (TextUtils.isEmpty(mName.getText().toString())) {
			errId = R.string.input_name;
		} else if (mCroppedImageFile == null) {
			errId = R.string.picture_required;
		}
		if (errId != -1) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(JoinSpecialtyActivity.this);
			builder.setIcon(R.drawable.app_logo_small);
			builder.setTitle(R.string.info);
			builder.setMessage(errId);
			builder.setPositiveButton(R.string.btn_ok, null);

			AlertDialog dlg = builder.create();
			dlg.show();

			return false;
		}
		return true;
	}

	private void updateHeaderFragmentName() {
		HeaderFragment fragment = HeaderFragment.newInstance(getResources().getString(R.string.join_specialty));
		FragmentTransaction ft = mFm.beginTransaction();
		// The header is replaced in place rather than added to the back stack, so Back does not
		// undo it.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, fragment);
		ft.commit();
	}

	private void selectCategoryDialog() {
		final String[] categories = getResources().getStringArray(R.array.specialty_type);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// categories is loaded from the same array the dialog shows, so item indexes straight into
		// it; with setCancelable(false) only a choice or Cancel closes the dialog.
		builder.setItems(R.array.specialty_type, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mCategoryTV.setText(categories[item]);
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		builder.setCancelable(false);
		final AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Builds the XML by string formatting, one element per line with CRLF endings. Name and
	 * description are HTML-escaped; the other values are inserted as they stand. Popularity is
	 * always 0 and detailurl is always empty, and pictures is added only when a photo file exists.
	 * Example: the name A&B yields <name>A&amp;B</name>.
	 */
	private String asXml() {
		logger.debug("save2File");

		final String item_header_start = "<?xml version=\"1.0\"?>\r\n<Specialty>";
		final String item_header_end = "\r\n</Specialty>";
		final String item_name = "\r\n  <name>%s</name>";
		final String item_description = "\r\n  <description>%s</description>";
		final String item_category = "\r\n  <category>%s</category>";
		final String item_xian = "\r\n  <xian>%s</xian>";
		final String item_shi = "\r\n  <shi>%s</shi>";
		final String item_province = "\r\n  <province>%s</province>";
		final String item_popularity = "\r\n  <popularity>%s</popularity>";
		final String item_pictures = "\r\n  <pictures>%s</pictures>";
		final String item_detailURL = "\r\n  <detailurl>%s</detailurl>";

		StringBuffer sbuf = new StringBuffer();
		sbuf.append(item_header_start);

		sbuf.append(String.format(item_name, TextUtils.htmlEncode(mName.getText().toString())));
		sbuf.append(String.format(item_description, TextUtils.htmlEncode(mDescriptionTV.getText().toString())));
		sbuf.append(String.format(item_category, mCategoryTV.getText().toString()));
		sbuf.append(String.format(item_xian, mXian));
		sbuf.append(String.format(item_shi, mShi));
		sbuf.append(String.format(item_province, mProvince));
		sbuf.append(String.format(item_popularity, 0));
		sbuf.append(String.format(item_detailURL, ""));
		if (mCroppedImageFile != null) {
			sbuf.append(String.format(item_pictures, mCroppedImageFile.getName()));
		}

		sbuf.append(item_header_end);

		return sbuf.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirmation dialog, and only its OK button finishes the activity;
		// returning true consumes the key so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(JoinSpecialtyActivity.this);
			builder.setIcon(R.drawable.app_logo_small);
			builder.setTitle(R.string.info);
			builder.setMessage(R.string.exit_when_editting);
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			}).setNeutralButton(R.string.btn_cancel, null).create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
