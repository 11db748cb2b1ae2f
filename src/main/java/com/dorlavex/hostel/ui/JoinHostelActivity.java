/*
 * Collects a new hostel's name, price, contact number, map location and cropped photos, then sends
 * them out as an XML document. The photo dialog starts the camera or the gallery, and
 * onActivityResult passes the chosen image on to cropping. The cropped bitmap is saved as a PNG
 * whose path joins the pictures list, while the map screen returns coordinates, city and address
 * into fields. The OK button runs validate and, only if it passes, save, which builds the XML with
 * asXml and hands it to Utils.save2FtpDir. The back key asks for confirmation before the input is
 * discarded.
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
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This ActivityClass is used to allow the user to fill the basic information about a Hostel, which includes name, price, contacts, etc..
 * After all data inputed, the XML data would be generated, and then upload the data to admin
 *
 */
public class JoinHostelActivity extends FragmentActivity{

	private final Logger logger = Logger.getLogger(JoinHostelActivity.class);
  	private FragmentManager mFm;
  	private EditText mName;
  	private EditText mPrice;
  	private EditText mAddressTV;
  	private EditText mContactNumber;
  	
 	private View mAddressLayout;
 	private View mSetHeadPhotoLayout;
  	private View mHeadPhotoLayout;
  	private ImageView mHeadPhotoIV;
  	private ImageView mDeleteHeadPhotoIV;
  	private TextView mPicturesNumberTv;
  	
  	/**
  	 * Address, coordinates and city come only from the map screen's result; mLat and mLon stay 0
  	 * until one arrives, which validate reads as "no address chosen".
  	 */
  	private String mAddress;
  	private double mLat;
  	private double mLon;
  	private String mCity;
  	/**
  	 * Absolute paths of the saved cropped PNGs, in the order they were cropped; asXml reduces them
  	 * to file names and save moves the files.
  	 */
  	private ArrayList<String> pictures = new ArrayList<String>();
  	/**
  	 * Suffix for the next PNG name; it only grows, so deleting photos never makes a later crop
  	 * reuse an earlier file name.
  	 */
  	private int mCount = 0;
  	private Bitmap  mCroppedImage;
  	private Button mOk;
  	/**
  	 * Set when the camera is started, so that the camera result, which carries no URI here, can
  	 * crop the image at this URI.
  	 */
  	private Uri mImageCaptureUri;
  	private MyDialog  mProgressDialog;
  	private MyBaseApplication appInstance;
 	
 	private ActivityLogoutReceiver mLoggedOutReceiver;
 	private ObjectType mObjectType;

  	/**
     * Self running method
     * @param context 
     * 
     */
  	public static void selfStartWithIntent(Context context) {
		Intent intent = new Intent(context, JoinHostelActivity.class);
		context.startActivity(intent);
	}
	
  	/**
     * onCreate of Android Activity Life Cycle, define the layout used in the screen 
     * @param savedInstanceState 
     * 
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		// Prevent activity title to be displayed
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView, otherwise the platform throws,
		// so these calls stay above it.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.join_xiaoyao_activity_layout);
        
     	mFm = getSupportFragmentManager();
     	appInstance = (MyBaseApplication)getApplication();
   
     	// The receiver registered here is unregistered in onDestroy; the two calls must stay
     	// paired.
     	mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
        updateHeaderFragmentName();
        mObjectType = ObjectType.E_Hostel;
        displayUi();
	}
	
	/**
     * Override method of onDestroy of Android Activity Life Cycle, implement and unregister logged out receiver
     * 
     * 
     */
	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister();
		super.onDestroy();
	}
		
	/**
     * onStart of Android Activity Life Cycle 
     * 
     * 
     */
	@Override
	protected void onStart() {
		super.onStart();
		logger.debug("onStart");
	}

	/**
     * onStop of Android Activity Life Cycle 
     * 
     * 
     */	
	@Override
	protected void onStop() {
		logger.debug("onStop");	
		super.onStop();
	}
	
	/**
     * onResume of Android Activity Life Cycle 
     * 
     * 
     */
	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume");
		 // Analytics session tracking: onResume here is paired with onPause below.
		 MobclickAgent.onResume(this);
	}
	
	/**
     * onPause of Android Activity Life Cycle 
     * 
     * 
     */
	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
     * implementation of onActivityResult of Android Activity Life Cycle
     * 
     * @param requestCode 
     * @param resultCode 
     * @param data 
     * 
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult " + requestCode + "," + resultCode);
		// A cancelled map selection clears and hides the address field, but mLat, mLon and mCity
		// keep any earlier values, so validate still checks the text field as well.
		if(resultCode != Activity.RESULT_OK) {
			if(requestCode == Constants.REQUEST_CODE_SELECT_ON_MAP) {
				mAddressTV.setText(null);
				mAddressTV.setVisibility(View.GONE);
			}
			return;
		}
		Bundle extras;
		File file;
		switch(requestCode) {
		case Constants.REQUEST_CODE_PICK_FROM_GALLERY: // gallery
			// The gallery returns the picked image's URI in the intent, whereas the camera case
			// relies on the URI stored when the camera was launched.
			mImageCaptureUri = data.getData();
			ImageUtils.cropImage(this, mImageCaptureUri);
			break;
		case Constants.REQUEST_CODE_PICK_FROM_CAMERA: // camera
			ImageUtils.cropImage(JoinHostelActivity.this, mImageCaptureUri);
			break;
		case Constants.REQUEST_CODE_CROP_IMAGE: // crop
			extras = data.getExtras();
			if (extras != null) {
				// The crop result arrives as a Bitmap in the "data" extra and is shown only if it
				// was written to disk, so the preview never shows a photo missing from the
				// pictures list.
				mCroppedImage = extras.getParcelable("data");
				
				file = saveBitmap(mCroppedImage);
				if(file != null) {
					mHeadPhotoIV.setImageBitmap(mCroppedImage);
					mHeadPhotoLayout.setVisibility(View.VISIBLE);
					pictures.add(file.getAbsolutePath()); 
					mPicturesNumberTv.setText(getResources().getString(R.string.pic_num, pictures.size()));
				} else {
					Toast.makeText(this, R.string.crop_image_failed, Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
		case Constants.REQUEST_CODE_SELECT_ON_MAP: // address
			// A missing extra reads as 0, which validate then treats as an unselected location.
			mLat = data.getDoubleExtra("lat", 0);
			mLon = data.getDoubleExtra("lon", 0);
			mCity = data.getStringExtra("city");
			mAddress = data.getStringExtra("address");
		
			mAddressTV.setText(mAddress);
			mAddressTV.setVisibility(View.VISIBLE);
			break;
		default:
		}
	}
	
	/**
     * Save the cropped bitmap as tempt png file
     * @param bmp 
     * @return file
     * 
     */
	private File saveBitmap(Bitmap bmp) {
		// Writes the bitmap as a lossless PNG in the app base directory and returns the file, or
		// null when any exception occurs while opening or writing.
		FileOutputStream out = null;
		File f = null;
		try {
			logger.debug("saveBitmap");
			// For example, with user id 42 and mCount 3 the name is hostel_pic_42_3.png, and
			// mCount becomes 4 afterwards.
			f = new File(FileUtils.getAppBaseDir(), "hostel_pic_" + appInstance.getUniqUserId() + "_" + (mCount ++) + ".png");
			out = new FileOutputStream(f.getAbsolutePath());
			boolean isOk = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			if(isOk)
				out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Returning null makes the crop handler show the failure toast instead of adding a
			// path.
			f = null;
		} finally{
			if( out != null ){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return f;
	}

	/**
     * user interface elements and input fields will be displayed
     * 
     * 
     */
	private void displayUi() {
		logger.debug("displayUi");
		mOk = (Button)findViewById(R.id.ok_btn);
		mOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// save runs only when every required field is present, so asXml can assume a city,
				// coordinates and at least one picture.
				if(validate()) {
					save();
				}
			
			}
		});
		
		mAddressLayout = findViewById(R.id.address_layout);
		mAddressLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectAddressDialog();
			}
		});
		
		mAddressTV = (EditText)findViewById(R.id.address);
		mName = (EditText)findViewById(R.id.name);
		mPrice = (EditText)findViewById(R.id.price);
		mContactNumber = (EditText)findViewById(R.id.contact_number);
		
		mSetHeadPhotoLayout = findViewById(R.id.set_head_photo_layout);
		mSetHeadPhotoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(JoinHostelActivity.this).setTitle(R.string.set_head_photo)
				.setItems(R.array.select_pictures, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Item positions follow the R.array.select_pictures entries: 0 opens the
						// camera and 1 the gallery; each result comes back through
						// onActivityResult.
						switch(item) {
						case 0: //camera
							mImageCaptureUri = ImageUtils.startCamera(JoinHostelActivity.this);
							break;
						case 1: // gallery
							ImageUtils.startGallery(JoinHostelActivity.this);
							break;
						default:
							break;
						}
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.create().show();
			}
		});

		
		mHeadPhotoLayout = findViewById(R.id.head_photo_layout);
		mHeadPhotoLayout.setVisibility(View.GONE);
		mHeadPhotoIV = (ImageView)findViewById(R.id.head_photo_iv);
		mHeadPhotoIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// -1L is passed as the object id together with the current path list, so the
				// viewer shows photos that have not yet been uploaded.
				ShowPicturesActivity.selfStartWithIntent(JoinHostelActivity.this, ObjectType.E_Hostel, -1L, pictures);
			}
		});
		
		mDeleteHeadPhotoIV = (ImageView)findViewById(R.id.delete_head_photo_iv);
		mDeleteHeadPhotoIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHeadPhotoIV.setImageBitmap(null);
				mHeadPhotoLayout.setVisibility(View.GONE);
				// Removes every photo, not only the one shown, so the list, the preview and the
				// temporary files stay in step.
				FileUtils.deleteTempImageFiles();
				pictures.clear();
			
			}
		});
		
		mPicturesNumberTv = (TextView)findViewById(R.id.pic_number_tv);

	}
	
	/**
     * Upload information to admin
     * 
     * 
     */
	private void save() {
		logger.debug("save");
		// The timestamp in the name, such as Hostel_1700000000000.xml, keeps each submission in
		// its own file; on failure the input stays on screen for another try.
		boolean result = Utils.save2FtpDir("Hostel_" + System.currentTimeMillis() + ".xml", asXml());
		if(result) {
			Toast.makeText(this, R.string.thanks_info, Toast.LENGTH_SHORT).show();
			// Files with content are copied into the FileUtils.createCrashDir directory before
			// deletion, and empty ones are just deleted.
			for(String path : pictures) {
				File f = new File(path);
				if(f.exists()) {
					if(f.length() > 0) {
						File newFile = new File(FileUtils.createCrashDir(), f.getName());
						FileUtils.copyFile(f, newFile, true);
					}
					f.delete();
				}
			}
			FileUtils.deleteTempImageFiles();
			// Closing the screen only after a successful upload keeps the user's input when it
			// fails.
			finish();
		} else 
			Toast.makeText(this, R.string.upload_fail, Toast.LENGTH_SHORT).show();
	}
	
	/**
     * Give warning message when make sure user fill all the required data
     * @return  
     * 
     */
	private boolean validate() {
		logger.debug("validate");
		int errId = -1;
		// Checks run in screen order and the first missing item sets the message; for example,
		// with no address and no name the user sees only select_address.
		if(mLat == 0 || mLon == 0) 
			errId = R.string.select_address;
		else if(TextUtils.isEmpty(mCity)) 
			errId = R.string.select_address;
		else if(TextUtils.isEmpty(mAddressTV.getText().toString()))
			errId = R.string.select_address;
		else if(TextUtils.isEmpty(mName.getText().toString())) 
			errId = R.string.input_name;
		else if(TextUtils.isEmpty(mPrice.getText().toString())) 
			errId = R.string.input_price;
		 else if(TextUtils.isEmpty(mContactNumber.getText().toString())) 
			errId = R.string.input_phone_number;
		else if(pictures == null || pictures.size() == 0) 
			errId = R.string.picture_required;
		
		// -1 means no check failed; any resource id shows one dialog and blocks save.
		if(errId != -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.app_logo_small);
			builder.setTitle(R.string.info);
			builder.setMessage(errId);
			builder.setPositiveButton(R.string.btn_ok, null);
			builder.create().show();
			return false;
		}
		return true;	
	}

	/**
     * show the map 
     * 
     */
	private void selectAddressDialog() {
		// The result arrives in onActivityResult under REQUEST_CODE_SELECT_ON_MAP.
		SelectOnMapActivity.selfStartForResult(this, Constants.REQUEST_CODE_SELECT_ON_MAP);
	}

	/**
     * Show the header fragment with this screen's title
     * 
     * 
     */
	private void updateHeaderFragmentName() {
		HeaderFragment mHeaderFragment = HeaderFragment.newInstance(
				getResources().getString(R.string.join_xiaoyao));

		FragmentTransaction ft = mFm.beginTransaction();
		// The header is replaced, not stacked, so the back key never pops an empty header.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, mHeaderFragment);
		ft.commit();
	}
	
	/**
     * Generate the xml data file 
     * @return 
     * 
     */
	private String asXml() {
		logger.debug("asXml");
		String item_header_start = "<?xml version=\"1.0\"?>\r\n<Hostel>";
		String item_header_end = "\r\n</Hostel>";
		String item_price = "\r\n  <price>%s</price>";
		String item_location = "\r\n  <location>%s,%s</location>";
		String item_name = "\r\n  <name>%s</name>";
		String item_address = "\r\n  <address>%s</address>";
		String item_city = "\r\n  <city>%s</city>";
		String item_contact = "\r\n  <contact>%s</contact>";	
		String item_pictures = "\r\n  <pictures>%s</pictures>";
		String item_score = "\r\n  <score>%s</score>";
		// Builds the document by hand with CRLF line breaks; element order is name, price,
		// address, score, city, location, contact, pictures.
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(item_header_start); 
		// user input is escaped so it cannot break the XML structure
		sbuf.append(String.format(item_name, TextUtils.htmlEncode(mName.getText().toString().trim())));
		sbuf.append(String.format(item_price, TextUtils.htmlEncode(mPrice.getText().toString().trim())));
		sbuf.append(String.format(item_address, TextUtils.htmlEncode(mAddressTV.getText().toString().trim())));
		// A new hostel is always submitted with a score of 0.
		sbuf.append(String.format(item_score, 0));
		sbuf.append(String.format(item_city, City.uniformName(mCity)));	
		// Longitude is written before latitude, so lon 121.5 and lat 31.2 give
		// <location>121.5,31.2</location>.
		sbuf.append(String.format(item_location, mLon, mLat));
		sbuf.append(String.format(item_contact, TextUtils.htmlEncode(mContactNumber.getText().toString().trim())));
		
		// Joins the bare file names with commas, for example
		// "hostel_pic_42_0.png,hostel_pic_42_1.png", matching the names the files keep after save
		// moves them.
		Iterator<String> it = pictures.iterator();
		StringBuffer picBuf = new StringBuffer();
		while(it.hasNext()) {
			if(picBuf.length() > 0)
				picBuf.append(",");
			String path = it.next();
			// Both separator kinds are stripped in turn; a separator at index 0 is left in place
			// because idx must be greater than 0.
			int idx = path.lastIndexOf('\\');
			if(idx > 0) {
				path = path.substring(idx + 1);
			}
			idx = path.lastIndexOf('/');
			if(idx > 0) {
				path = path.substring(idx + 1);
			}
			picBuf.append(path);
		}
		sbuf.append(String.format(item_pictures, picBuf.toString()));
		sbuf.append(item_header_end);
		return sbuf.toString();
	}

	/**
     * Build the AlertDialog to show user give up editing and exit the screen.
     * @param keyCode 
     * @param event 
     * @return 
     * 
     */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted so the input is not lost by accident; only the OK button finishes
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// click on "back" will show the dialog
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.app_logo_small)
					.setTitle(R.string.info)
					.setMessage(R.string.exit_when_editting)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							})
					.setNeutralButton(R.string.btn_cancel, null).create().show();
			// Returning true consumes the key, so the default back handling does not close the
			// screen as well.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
