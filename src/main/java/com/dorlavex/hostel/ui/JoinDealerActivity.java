/*
 * A form screen where a user proposes a dealer for a specialty whose name and province, city and
 * county arrive as intent extras. The address comes back from SelectOnMapActivity through
 * onActivityResult. Each photo comes from the camera or gallery, is cropped, saved as a PNG by
 * saveBitmap and has its path added to pictures. The OK button runs validate and then save. save
 * serializes the form with asXml, hands it to Utils.save2FtpDir and, if that succeeds, copies the
 * photos to the directory from FileUtils.createCrashDir. The back key asks before leaving, and
 * onDestroy deletes temporary images and unregisters the logout receiver.
 */
package com.dorlavex.hostel.ui;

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

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.City;
import com.dorlavex.hostel.Constants;
import com.dorlavex.hostel.MyBaseApplication;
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
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class JoinDealerActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(JoinDealerActivity.class);
	/**
	 * These extra keys are written by selfStartWithIntent and read back in displayUi. Both sides
	 * must use the same constants.
	 */
	private static final String SPECIALTY_NAME = "sp_name";
	private static final String SPECIALTY_PROV = "sp_prov";
	private static final String SPECIALTY_CITY = "sp_city";
	private static final String SPECIALTY_XIAN = "sp_xian";
	private ActivityLogoutReceiver mLoggedOutReceiver;
	private MyBaseApplication appInstance;
	private FragmentManager mFm;
	private EditText mDealerNameEt;
	private EditText mAddressTV;
	private View mAddressLayout;
	/**
	 * mLat and mLon stay 0 until a map point is returned. validate treats 0 in either of them as
	 * no address picked.
	 */
	private double mLat;
	private double mLon;//经纬度
	/**
	 * mShi and mXian come from the map result, not from the specialty extras. mShi has its suffix
	 * stripped in onActivityResult.
	 */
	private String mShi;//城市
	private String mXian;//县区
	private String mPlace;//地点
	private TextView mSpecialtyName;
	private EditText mPriceEt;
	private TextView mSpecialtyLocation;//名产所在地
	private EditText mContactEt;
	private EditText mOpenEt;;
	private View mSelectPictureLayout;
	private View mPicturesLayout;
	private Button mOk;
	private Uri mImageCaptureUri;
	private ImageView mPictureIV;
	private Bitmap mCroppedImage;
	private ImageView mDeletePictureIV;
	/**
	 * pictures holds the absolute paths of the saved PNGs in the order they were cropped. validate
	 * requires it to be non-empty, and asXml and save both walk it.
	 */
	private ArrayList<String> pictures = new ArrayList<String>();
	private TextView mPicturesNumberTv;
	/**
	 * mCount is bumped on every save attempt, including failed ones, so PNG names from this
	 * activity instance never repeat.
	 */
	private int mCount = 0;

	/**
	 * Opens the form for one specialty. The province, city and county are joined into a location
	 * label in displayUi rather than stored separately.
	 */
	public static void selfStartWithIntent(Context packageContext, String name, String province, String shi, String xian) {
		Intent intent = new Intent(packageContext, JoinDealerActivity.class);
		intent.putExtra(SPECIALTY_NAME, name);
		intent.putExtra(SPECIALTY_PROV, province);
		intent.putExtra(SPECIALTY_CITY, shi);
		intent.putExtra(SPECIALTY_XIAN, xian);
		packageContext.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Must call this before setContentView()
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.join_dealer_activity_layout);
		this.mFm = getSupportFragmentManager();
		// The receiver is registered here and unregistered in onDestroy, so the two calls must
		// stay paired.
		this.mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		this.appInstance = (MyBaseApplication) getApplication();

		updateHeaderFragmentName();
		displayUi();
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		// Temporary image files are removed when the screen is torn down, whether or not save ran.
		FileUtils.deleteTempImageFiles();
		this.mLoggedOutReceiver.unregister();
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
		// Only a cancelled map pick changes state: the address text is cleared. mLat and mLon keep
		// any earlier values, but validate still fails on the empty address.
		if (resultCode != RESULT_OK) {
			if (requestCode == Constants.REQUEST_CODE_SELECT_ON_MAP) {// 如果取消选择地址
				mAddressTV.setText(null);
				mAddressTV.setVisibility(View.GONE);
			}
		} else {
			switch (requestCode) {
				case Constants.REQUEST_CODE_SELECT_ON_MAP: {// 地图选点
					mLat = data.getDoubleExtra("lat", 0);
					mLon = data.getDoubleExtra("lon", 0);
					mShi = data.getStringExtra("city");
					mXian = data.getStringExtra("xian");
					mPlace = data.getStringExtra("address");
					String postfixShi = getResources().getString(R.string.shi);
					String postfixXian = getResources().getString(R.string.xian);
					// The length guard leaves names of two characters or fewer unchanged. The cut
					// always removes postfixShi.length() characters, even when the match was on
					// the county suffix.
					if (mShi.length() > 2 && (mShi.endsWith(postfixShi) || mShi.endsWith(postfixXian))) {
						mShi = mShi.substring(0, mShi.length() - postfixShi.length());
					}
					mAddressTV.setText(mPlace);
					mAddressTV.setVisibility(View.VISIBLE);
				}
				break;
				case Constants.REQUEST_CODE_CROP_IMAGE: {// 裁剪结果
					// The cropper returns the bitmap in the "data" extra. The preview shows only
					// the latest crop, while pictures keeps every saved path. The count label is
					// recomputed from pictures.size().
					Bundle extras = data.getExtras();
					if (extras != null) {
						mCroppedImage = extras.getParcelable("data");
						File file = saveBitmap(mCroppedImage);
						if (file != null) {
							mPictureIV.setImageBitmap(mCroppedImage);
							mPicturesLayout.setVisibility(View.VISIBLE);
							logger.debug("new png file: " + file.getAbsolutePath());
							pictures.add(file.getAbsolutePath());
							mPicturesNumberTv.setText(getResources().getString(R.string.pic_num, pictures.size()));
						} else {
							Toast.makeText(this, R.string.crop_image_failed, Toast.LENGTH_SHORT).show();
						}

					}
				}
				break;
				// mImageCaptureUri was set when the camera was launched from the picture dialog.
				// The crop step reads it here, so it must survive until this result arrives.
				case Constants.REQUEST_CODE_PICK_FROM_CAMERA:// 拍照完成，裁剪照片
					ImageUtils.cropImage(this, mImageCaptureUri);
					break;
				case Constants.REQUEST_CODE_PICK_FROM_GALLERY:// 从相册选取图片，裁剪图片
					// A gallery pick has no stored URI, so it is taken from the returned intent
					// before cropping.
					mImageCaptureUri = data.getData();
					ImageUtils.cropImage(this, mImageCaptureUri);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Writes the bitmap as PNG at quality 100 to dealer_<user id>_<counter>.png in the app base
	 * directory. Any exception makes it return null, which onActivityResult turns into the
	 * crop-failed toast.
	 */
	private File saveBitmap(Bitmap bitmap) {
		logger.debug("saveBitmap");
		File file = null;
		FileOutputStream fos = null;
		try {
			file = new File(FileUtils.getAppBaseDir(), "dealer_" + appInstance.getUniqUserId() + "_" + (mCount++) + ".png");
			fos = new FileOutputStream(file.getAbsolutePath());
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				fos.flush();
			}
		} catch (Exception e) {
			file = null;
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	private void displayUi() {
		logger.debug("displayUi");
		mOk = (Button) findViewById(R.id.ok_btn);
		// validate shows its own dialog on failure, so save runs only on a fully valid form.
		mOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validate()) {
					save();
				}
			}
		});

		mAddressLayout = findViewById(R.id.address_layout);
		mAddressLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SelectOnMapActivity.selfStartForResult(JoinDealerActivity.this, Constants.REQUEST_CODE_SELECT_ON_MAP);
			}
		});
		this.mAddressTV = (EditText) findViewById(R.id.address);

		this.mDealerNameEt = (EditText) findViewById(R.id.dealer_name);

		this.mSpecialtyName = (TextView) findViewById(R.id.specialty_name);
		mSpecialtyName.setText(getIntent().getStringExtra(SPECIALTY_NAME));

		this.mPriceEt = (EditText) findViewById(R.id.price);

		mSpecialtyLocation = (TextView) findViewById(R.id.from);
		// Example: with province "X", city "X" and county "Y", the buffer is "X", the city is
		// skipped because the buffer already ends with it, and the result is "XY". If the county
		// starts with the city name, the city is dropped before joining.
		String prov = City.uniformName(getIntent().getStringExtra(SPECIALTY_PROV));
		String shi = City.uniformName(getIntent().getStringExtra(SPECIALTY_CITY));
		String xian = City.uniformName(getIntent().getStringExtra(SPECIALTY_XIAN));
		if (xian.startsWith(shi)) {
			shi = null;
		}
		StringBuffer sbuf = new StringBuffer();
		if (!TextUtils.isEmpty(prov)) {
			sbuf.append(prov);
		}
		if (!TextUtils.isEmpty(shi) && !sbuf.toString().endsWith(shi)) {
			sbuf.append(shi);
		}
		if (!TextUtils.isEmpty(xian) && !sbuf.toString().endsWith(xian)) {
			sbuf.append(xian);
		}
		mSpecialtyLocation.setText(sbuf.toString());

		mContactEt = (EditText) findViewById(R.id.contact);

		mOpenEt = (EditText) findViewById(R.id.open);

		this.mSelectPictureLayout = findViewById(R.id.select_pictrue_layout);
		this.mSelectPictureLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(JoinDealerActivity.this);
				builder.setIcon(R.drawable.app_logo_small);
				builder.setTitle(R.string.info);
				builder.setItems(R.array.select_pictures, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Item 0 starts the camera and keeps the returned URI for cropping. Item 1
						// opens the gallery. Both finish in onActivityResult.
						switch (item) {
							case 0:
								mImageCaptureUri = ImageUtils.startCamera(JoinDealerActivity.this);
								break;
							case 1:
								ImageUtils.startGallery(JoinDealerActivity.this);
								break;
							default:
								break;
						}
					}
				});
				builder.setNegativeButton(R.string.btn_cancel, null);
				builder.create().show();
			}
		});

		this.mPicturesLayout = findViewById(R.id.picture_layout);
		this.mPicturesLayout.setVisibility(View.GONE);
		this.mPictureIV = (ImageView) findViewById(R.id.picture_iv);
		this.mPictureIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The full path list is passed with id -1L, so the viewer works from local files
				// rather than a stored dealer.
				ShowPicturesActivity.selfStartWithIntent(JoinDealerActivity.this,
						ObjectType.E_Dealer, -1L, pictures);
			}
		});

		this.mDeletePictureIV = (ImageView) findViewById(R.id.delete_picture_iv);
		this.mDeletePictureIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This removes every picture, not just the one shown. Emptying pictures means
				// validate will require a new photo.
				mPictureIV.setImageBitmap(null);
				mPicturesLayout.setVisibility(View.GONE);
				FileUtils.deleteTempImageFiles();
				pictures.clear();
			}
		});

		this.mPicturesNumberTv = (TextView) findViewById(R.id.pic_number_tv);
	}

	private void save() {
		logger.debug("save");
		// The XML file name embeds the current time in milliseconds. Nothing is copied or deleted
		// unless this write reports success.
		boolean result = Utils.save2FtpDir("Dealer_" + System.currentTimeMillis() + ".xml", asXml());
		if (result) {
			Toast.makeText(this, R.string.thanks_info, Toast.LENGTH_SHORT).show();
			Iterator<String> it = pictures.iterator();
			while (it.hasNext()) {
				String path = it.next();
				File f = new File(path);
				// Non-empty files are copied under their own names. Every existing file is then
				// deleted, including zero-length ones, so the paths in pictures become stale just
				// before finish.
				if (f.exists()) {
					if (f.length() > 0) {
						File newFile = new File(FileUtils.createCrashDir(), f.getName());
						FileUtils.copyFile(f, newFile, true);
					}
					f.delete();
				}
			}
			FileUtils.deleteTempImageFiles();
			finish();
		} else {
			// On failure the form, pictures and files are left as they were, so the user can press
			// OK again.
			Toast.makeText(this, R.string.upload_fail, Toast.LENGTH_SHORT).show();
		}
	}

	private boolean validate() {
		logger.debug("validate");
		// The first failing check sets errId and the later ones are skipped, so address problems
		// are reported before the name and the name before pictures. Price, contact and opening
		// fields are optional.
		int errId = -1;
		if (mLat == 0 || mLon == 0) {
			errId = R.string.select_address;
		} else if (TextUtils.isEmpty(mShi)) {
			errId = R.string.select_address;
		} else if (TextUtils.isEmpty(mAddressTV.getText().toString())) {
			errId = R.string.select_address;
		} else if (TextUtils.isEmpty(mDealerNameEt.getText().toString())) {
			errId = R.string.input_name;
		} else if (pictures == null || pictures.size() == 0) {
			errId = R.string.picture_required;
		}

		boolean valid;
		if (errId != -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.app_logo_small);
			builder.setTitle(R.string.info);
			builder.setMessage(errId);
			builder.setPositiveButton(R.string.btn_ok, null);
			builder.create().show();
			valid = false;
		} else {
			valid = true;
		}
		return valid;
	}

	private void updateHeaderFragmentName() {
		HeaderFragment f = HeaderFragment.newInstance(getResources().getString(R.string.join_dealer));
		FragmentTransaction ft = this.mFm.beginTransaction();
		// The header fragment is replaced without a back-stack entry, so back does not pop it.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, f);
		ft.commit();
	}

	private String asXml() {
		logger.debug("asXml");
		String item_header_start = "<?xml version=\"1.0\"?>\r\n<Dealer>";
		String item_header_end = "\r\n</Dealer>";
		String item_name = "\r\n  <name>%s</name>";
		String item_address = "\r\n  <address>%s</address>";
		String item_specialtyname = "\r\n  <specialtyname>%s</specialtyname>";
		String item_specialtylocation = "\r\n  <specialtylocation>%s</specialtylocation>";
		String item_xian = "\r\n  <xian>%s</xian>";
		String item_city = "\r\n  <city>%s</city>";
		String item_location = "\r\n  <location>%s,%s</location>";//经度，维度
		String item_price = "\r\n  <price>%s</price>";
		String item_contact = "\r\n  <contact>%s</contact>";
		String item_open = "\r\n  <open>%s</open>";
		String item_pictures = "\r\n  <pictures>%s</pictures>";

		StringBuffer sbuf = new StringBuffer();
		sbuf.append(item_header_start);
		// 用户输入需转义，避免破坏XML结构
		sbuf.append(String.format(item_name, TextUtils.htmlEncode(mDealerNameEt.getText().toString().trim())));
		sbuf.append(String.format(item_address, TextUtils.htmlEncode(mAddressTV.getText().toString().trim())));

		sbuf.append(String.format(item_specialtyname, TextUtils.htmlEncode(mSpecialtyName.getText().toString().trim())));
		sbuf.append(String.format(item_specialtylocation, TextUtils.htmlEncode(mSpecialtyLocation.getText().toString().trim())));

		// City and county come from the map result and are not encoded. A null value prints as the
		// text null.
		sbuf.append(String.format(item_city, mShi));
		sbuf.append(String.format(item_xian, mXian));

		sbuf.append(String.format(item_contact, TextUtils.htmlEncode(mContactEt.getText().toString())));
		sbuf.append(String.format(item_open, TextUtils.htmlEncode(mOpenEt.getText().toString())));

		sbuf.append(String.format(item_price, TextUtils.htmlEncode(mPriceEt.getText().toString())));

		// Longitude comes first. The %s conversion uses Double.toString, so the decimal point is
		// always '.' whatever the locale.
		sbuf.append(String.format(item_location, mLon, mLat));//格式：经度，维度

		Iterator<String> it = pictures.iterator();
		StringBuffer picBuf = new StringBuffer();
		while (it.hasNext()) {
			if (picBuf.length() > 0) {
				picBuf.append(",");
			}
			String path = it.next();
			// Only the file name after the last backslash or slash is kept, and names are
			// comma-joined. For example, /a/b/dealer_7_0.png becomes dealer_7_0.png. A separator
			// at index 0 is not stripped because of the idx > 0 check.
			int idx = path.lastIndexOf('\\');
			if (idx > 0) {
				path = path.substring(idx + 1);
			}
			idx = path.lastIndexOf('/');
			if (idx > 0) {
				path = path.substring(idx + 1);
			}
			picBuf.append(path);
		}
		sbuf.append(String.format(item_pictures, picBuf.toString()));

		sbuf.append(item_header_end);

		return sbuf.toString();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here. The activity finishes only through the dialog's OK
		// button, and every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.app_logo_small);
			builder.setTitle(R.string.info);
			builder.setMessage(R.string.exit_when_editting);
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					JoinDealerActivity.this.finish();
				}
			}).setNeutralButton(R.string.btn_cancel, null).create().show();
			// 由对话框决定是否退出
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
