/*
 * Static helpers shared by the app's screens. They convert between Android Location, the map
 * library's GeoPoint in microdegrees and the service's Gps type in degrees, and they check input
 * and scale ratings to scores. Others look up resource labels for enum values, show ready-made
 * alert dialogs, and write text or bitmaps under the external app directory through FileUtils. Gps
 * values built from a GeoPoint divide by 1E6, the inverse of makeGeoPoint, and distance checks use
 * that round trip.
 */
package com.dorlavex.hostel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.solvoria.common.HostelCategory;
import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.TicketAgent;
import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	/**
	 * One Collator for the China locale serves every call, so hanZiCompare orders text by that
	 * locale's collation rather than by char values. Like compareTo, it returns a negative, zero
	 * or positive result.
	 */
	private static Collator collator = Collator.getInstance(Locale.CHINA);
	
	public static int hanZiCompare(String lz, String rz) {
		return collator.compare(lz, rz);
	}
	
	/**
	 * prompt user to enable the GPS if need.
	 */
	public static void checkGpsProviders(final Context context) {
		SharedPreferences prefs = Preferences.getDefaultSharedPrefs(context);
		long elapsedTime;
		// 86400000 ms is 24 hours. While less than that has passed since the stored time, nothing
		// is checked or shown.
		if ((elapsedTime = Calendar.getInstance().getTimeInMillis() - Preferences.getLastGpsCheck(prefs)) < 86400000L) {
			// we only start GPS check when it is time to!!
			return;
		}
		// The time is stored before the providers are inspected, so the prompt appears at most
		// once a day whether or not the user acts on it.
		Preferences.setLastGpsCheck(prefs, Calendar.getInstance().getTimeInMillis());
		
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		final boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// The dialog appears only when GPS and network location are both off; either one being on
		// skips it.
		if (!gpsEnabled && !networkEnabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.open_gps);
			builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Jump to Setting page
						try {
							context.startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						} catch (Exception e) {
							// If no activity can handle the location settings intent, a short
							// toast is shown instead.
							Toast.makeText(context, R.string.error_config_location_service,
								Toast.LENGTH_SHORT).show();
						}
					}
				});// End positiveButton
			builder.setNegativeButton(R.string.btn_cancel,
				null);
			builder.create().show();
		}
	}

	/**
	 * make a GeoPoint value
	 * 
	 * @param gps
	 * @return
	 */
	public static GeoPoint makeGeoPoint(Gps gps) {
		if (gps == null) {
			return null;
		}
		
		return makeGeoPoint(gps.getLatitude(), gps.getLongitude());
	}
	
	/**
	 * Converts degrees to the integer microdegrees GeoPoint stores, and adding 0.5 before the cast
	 * rounds positive values to the nearest unit. For example, 39.9154167 becomes 39915416.7 + 0.5
	 * = 39915417.2, which casts to 39915417.
	 */
	public static GeoPoint makeGeoPoint(double latitude, double longitude) {
		GeoPoint point = new GeoPoint(
			(int) (latitude * 1E6 + 0.5),
			(int) (longitude * 1E6 + 0.5));
		
		return point;
	}
	
	/**
	 * Make a GeoPoint object from the location specified.
	 * 
	 * @param location
	 * @return
	 */
	public static GeoPoint locationToGeoPoint(Location location) {
		if (null == location) {
			return null;
		}
		return Utils.makeGeoPoint(location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * get the latitude in degrees of a GeoPoint, or -1 if it is null.
	 * 
	 * @param toPoint
	 * @return
	 */
	public static double getLatitudeFromGeoPoint(GeoPoint toPoint) {
		// Dividing by 1E6 undoes makeGeoPoint's scaling, e.g. 39915417 becomes 39.915417.
		return (null == toPoint) ? -1 : (double) toPoint.getLatitudeE6() / 1E6;
	}
	
	/**
	 * get the longitude in degrees of a GeoPoint, or -1 if it is null.
	 * 
	 * @param toPoint
	 * @return
	 */
	public static double getLontitudeFromGeoPoint(GeoPoint toPoint) {
		return (null == toPoint) ? -1 : (double) toPoint.getLongitudeE6() / 1E6;
	}
	
	public static Gps fromGeoPoint(GeoPoint point) {
		if (null == point) {
			return null;
		} else {
			return new Gps(
				Utils.getLatitudeFromGeoPoint(point),
				Utils.getLontitudeFromGeoPoint(point));
		}
	}
	
	public static Gps fromLocation(Location location) {
		if (null == location) {
			return null;
		} else {
			return new Gps(
				location.getLatitude(),
				location.getLongitude());
		}
	}
	
	public static Location fromGps(Gps gps, String provider) {
		Location location = new Location(provider);
		if (gps == null) {
			// return tiananmen gps
			location.setLatitude(39.915416);
			location.setLongitude(116.404062);
		} else {
			location.setLatitude(gps.getLatitude());
			location.setLongitude(gps.getLongitude());
		}
		return location;
	}
	
	/**
	 * Calculate the distance between two points:<br/>
	 * return the distance or -1 if p1 or p2 invalid, or any of them is invalid!
	 *  
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static double distanceInKmBetween(GeoPoint p1, GeoPoint p2) {
		// Both points must be non-null, with latitude and longitude strictly above zero in
		// microdegrees. A point on or south of the equator, or on or west of the prime meridian,
		// gives -1. Otherwise both points go through fromGeoPoint, and Gps.distanceBetween
		// supplies the value.
		if (null != p1 && null != p2 &&
				p1.getLatitudeE6() > 0 && p1.getLongitudeE6() > 0 &&
				p2.getLatitudeE6() > 0 && p2.getLongitudeE6() > 0)
			return fromGeoPoint(p1).distanceBetween(fromGeoPoint(p2));
		else
			return -1.;
	}
	
	/**
	 * Check if the mobile phone number is acceptable.
	 * Currently, only {region code} + {13|15|18} + {number} is acceptable.
	 * 
	 * @param phoneNumber
	 * @return
	 */
	public static boolean isMobilePhoneNumber(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			return false;
		}
		String number = phoneNumber.trim();
		// Only a leading +86 is removed before matching; any other prefix stays and fails the
		// pattern.
		if (number.startsWith("+86")) {
			number = number.substring(3);
		}
		
		// Eleven characters in all: a three-character prefix (13 with any digit, 15 with any digit
		// but 4, or 18 with 0 or 5 to 9 among digits), then eight digits. For example,
		// "+8613812345678" becomes "13812345678" and matches, but "14812345678" does not.
		String patternString = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
		Pattern p = Pattern.compile(patternString);
		Matcher m = p.matcher(number);
		return m.matches();
	}
	
	public static float round(double d, int decimalPlace) {
		// new BigDecimal(d) keeps the exact binary value of the double, so HALF_UP applies to that
		// value before it is narrowed to float; e.g. round(7.5, 0) returns 8.0.
		BigDecimal bd = new BigDecimal(d);
		return bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	// E.g. rating = 3.5f --> score = 70
	public static int rating2Score(float rating) {
		// The rating is clamped to 0..5, multiplied by 20 and truncated; e.g. 6f gives 100, -1f
		// gives 0 and 4.26f gives 85.
		if (rating < 0f) {
			rating = 0f;
		}
		return (int) ((rating > 5f ? 5f : rating) * 20);
	}
    
    // E.g. score = 100 --> rating = 5f
    public static float score2Rating(int score) {
    	// Negative scores count as 0 and scores over 100 as 100.
    	if (score < 0)  {
    		score = 0;
    	}
        
    	// score / 10.0 keeps the fraction, so 75 rounds half up to 8 and gives 4.0. Results are half
    	// steps from 0 to 5.
    	return round((score > 100 ? 100 : score) / 10.0, 0) / 2f; 
    }
    
    public static String resolveAddress(MKAddrInfo addrInfo) {
    	StringBuffer sb = new StringBuffer();
    	// Only strAddr is used, and when it is null the result is an empty string rather than
    	// null.
    	if(addrInfo.strAddr != null){
    		sb.append(addrInfo.strAddr);
    	}
    	return sb.toString();
    }

	public static int chineseValue(ObjectType type) {
		// Returns a string resource id rather than text. Any type without its own case falls back
		// to value_of_other.
		int value = R.string.value_of_other;
		switch (type) {
		case E_Dealer:
			value = R.string.dealer;
			break;
		case E_Hostel:
			value = R.string.value_of_hostel;
			break;
		case E_OTA_Hotel:
			value = R.string.value_of_hotel;
			break;
		case E_ScenicSpot:
			value = R.string.value_of_scenicspot;
			break;
		case E_SceneryTicket:
			value = R.string.value_of_scenery_ticket;
			break;
		case E_Specialty:
			value = R.string.value_of_specialty;
			break;
		case E_Role:
			value = R.string.value_of_role;
			break;
		case E_TicketAgent:
			value = R.string.traintickets;
			break;
		default:
			value = R.string.value_of_other;
		}
		
		return value;
	}
	
	public static void nextVersionPlan(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A message-only dialog whose single button just dismisses it.
		builder.setMessage(R.string.planning_on_next_version);
		builder.setNegativeButton(R.string.btn_cancel, null);
		builder.create().show();
	}
	
	public static void signIn(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.sign_in);
		builder.setIcon(R.drawable.app_logo_small);
		builder.setMessage(R.string.sign_in_required);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent _intent = new Intent(context, LoginActivity.class);
				context.startActivity(_intent);
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		// Back cannot dismiss the dialog, so the user must choose Cancel or OK, which opens
		// LoginActivity.
		builder.setCancelable(false);
		builder.create().show();
	}
	
	private void recycleBitmap(ViewGroup viewGroup) {
	}

	public static HostelCategory getHostelCategory(Context mContext,
			String categoryName) {
		
		if (TextUtils.isEmpty(categoryName)) {
			return HostelCategory.E_OTHER;
		}
		
		// The name is compared, ignoring case, with the localized category_nongjiayuan string; any
		// other name maps to E_OTHER.
		if (categoryName.equalsIgnoreCase(mContext.getResources().getString(
				R.string.category_nongjiayuan))) {
			return HostelCategory.E_NONGJIAYUAN;
		}
		
		return HostelCategory.E_OTHER;
	}
	
	/**
	 * get the image file name of an url
	 * 
	 * @param url
	 * @return
	 */
	public static String getFilenameFromUrl(String url) {
		String fileName = url;
		if (url == null) {
			return fileName;
		}
		int lastSepPos = url.lastIndexOf('/');
		if (lastSepPos > 0) {
			fileName = url.substring(lastSepPos + 1);
		} 
		return fileName;
	}
	

	public static int getTicketAgentType(TicketAgent.Kind kind) {
		int id;
		// Kinds without their own case map to the train ticket label, the same default as
		// getTicketAgentFromType.
		switch (kind) {
		case E_Train:
			id = R.string.train_ticket;
			break;
		case E_Airline:
			id = R.string.airline_ticket;
			break;
		case E_Ship:
			id = R.string.ship_ticket;
			break;
		default:
			id = R.string.train_ticket;
		}
		return id;
	}
	
	public static TicketAgent.Kind getTicketAgentFromType(Context context, String type) {
		// The type is compared, ignoring case, with the train, airline and ship labels in that
		// order. No match, including a null type, gives E_Train.
		return context.getResources().getString(R.string.train_ticket).equalsIgnoreCase(type) ? TicketAgent.Kind.E_Train :
			context.getResources().getString(R.string.airline_ticket).equalsIgnoreCase(type) ? TicketAgent.Kind.E_Airline :
				context.getResources().getString(R.string.ship_ticket).equalsIgnoreCase(type) ? TicketAgent.Kind.E_Ship : TicketAgent.Kind.E_Train;
	}

	public static void showError(Context context, int err) {
		// Zero means success, so no dialog is shown.
		if (err == 0) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.error);
		// Codes -3 to -5 share one message. Any other nonzero code outside -1 to -9 gets a dialog
		// with the title only.
		switch(err) {
		case -9:
			builder.setMessage(R.string.error_no_room_avail_for_date);
			break;

		case -8:
			builder.setMessage(R.string.error_start_date_past);
			break;

		case -7:
			builder.setMessage(R.string.book_invalid_order_id);
			break;
			
		case -6:
			builder.setMessage(R.string.book_not_price_updated);
			break;

		case -5:
		case -4:
		case -3:
			builder.setMessage(R.string.book_not_available_for_sale);
			break;
		case -2:
			builder.setMessage(R.string.book_response_fail);
			break;
		case -1:
			builder.setMessage(R.string.book_general_err);
			break;
		default:
			break;
		}
		// Because the dialog cannot be cancelled, only the OK button closes it; its listener adds
		// nothing beyond the default dismissal.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		builder.create().show();
	} // showError

	public static void writeXml(String fileName, String content) {
		// fileName may include subfolders, because write2File creates missing parent directories.
		write2File(FileUtils.getAppBaseDir(), fileName, content);
	}
	
	/**
	 * Static synchronized, so all writes through this helper are serialized on the Utils class
	 * lock. The file is truncated and written as UTF-8. True is returned only after the content is
	 * written and flushed; any exception, including a null content, is printed and gives false. A
	 * failure while closing is only printed and does not change the result.
	 */
	private static synchronized boolean write2File(File baseDir, String fileName, String content) {
		boolean success = false;
		OutputStreamWriter writer = null;
		try {
			// save into file
			File f = new File(baseDir, fileName);
			if (!f.exists()) {
				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}
				f.createNewFile();
			}

			writer = new OutputStreamWriter(new FileOutputStream(f, false), "UTF-8");
			writer.write(content);
			writer.flush();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return success;
	}
	
	public static boolean save2FtpDir(String shortId, String content) {
		File dir = FileUtils.createCrashDir();

		// Writes under the crash directory from FileUtils.createCrashDir. An empty or null shortId
		// returns false without writing.
		if (dir != null && dir.exists() && dir.isDirectory() && !TextUtils.isEmpty(shortId)) {
			return write2File(dir, shortId, content);
		}
		return false;
	}
	
	public static boolean save2FtpDir(String shortId, Bitmap img) {
		File dir = FileUtils.createCrashDir();

		// Needs a non-empty shortId and a non-null bitmap. The file is created first, then
		// ImageUtils.bitmap2File writes it. True means no exception was thrown, and any exception
		// gives false.
		if (dir != null && dir.exists() && dir.isDirectory() && !TextUtils.isEmpty(shortId) && img != null) {
			try {
				File imgFile = new File(dir, shortId);
				if (!imgFile.exists()) {
					if (!imgFile.getParentFile().exists()) {
						imgFile.getParentFile().mkdirs();
					}
					imgFile.createNewFile();
				}
				ImageUtils.bitmap2File(img, imgFile.getAbsolutePath());
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		return false;
	}
}
