/*
 * Shows a list of local specialties or local foods for one place, chosen by the province, city,
 * county and type extras. Both onCreate and onNewIntent go through checkIntent, which re-reads the
 * extras and rebuilds the list fragment and header title. Because of this, a new launch into an
 * existing instance replaces the content. Type 1 selects the food title and any other value the
 * specialty title. updateHeaderBar retitles the existing header, reusing the stored city when
 * given null.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.LocalSpecialtyListFragment;

import org.apache.log4j.Logger;

public class LocalSpecialtiesActivity extends FragmentActivity {

    private final Logger logger = Logger.getLogger(LocalSpecialtiesActivity.class);
    private FragmentManager mFm;
    private HeaderFragment mHeaderFragment;
    private LocalSpecialtyListFragment mCurrentFragment;
    private String mCityName;
    private int mType;
    private String mProvince;
    private String mXian;
    private ActivityLogoutReceiver mLoggedOutReceiver;

    private static final String PROVINCE = "province";
    private static final String CITY = "city";
    private static final String TYPE = "type";
    private static final String XIAN = "xian";

    /**
     * Type is sent as an int; checkIntent reads it back with default 0.
     */
    public static void selfStartWithIntent(Context context, String province, String cityName,
            String xian, int type) {
        Intent intent = new Intent(context, LocalSpecialtiesActivity.class);
        intent.putExtra(XIAN, xian);
        intent.putExtra(CITY, cityName);
        intent.putExtra(PROVINCE, province);
        intent.putExtra(TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.local_specialty_activity_layout);
        mFm = getSupportFragmentManager();
        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
        checkIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.debug("onNewIntent ");
        // Replacing the stored intent lets checkIntent's getIntent see the new extras instead of
        // the launch ones.
        setIntent(intent);
        checkIntent();
    }

    private void checkIntent() {
        logger.debug("checkIntent");
        Intent intent = getIntent();
        mXian = intent.getStringExtra(XIAN);
        mCityName = intent.getStringExtra(CITY);
        mProvince = intent.getStringExtra(PROVINCE);
        // A missing type defaults to 0, which getTitleName shows as the specialty title.
        mType = intent.getIntExtra(TYPE, 0);
        displayUi();
    }

    private void displayUi() {
        logger.debug("displayUi ");

        showLocalSpecialtyFragment();
        updateHeaderFragmentName(mCityName);
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");
        mLoggedOutReceiver.unregister();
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
    protected void onResume() {
        super.onResume();
        logger.debug("onResume");
    }

    @Override
    protected void onPause() {
        logger.debug("onPause");
        super.onPause();
    }

    private void updateHeaderFragmentName(String city) {
        logger.debug("updateHeaderFragmentName");
        String cityName = null;
        String shi = getResources().getString(R.string.shi);
        // The city must be non-null here. A trailing shi is stripped only from names longer than
        // two characters, so a three-character name ending in shi keeps its first two.
        if (city.endsWith(shi) && city.length() > 2) {
            cityName = city.substring(0, city.length() - shi.length());
        } else {
            cityName = city;
        }
        String title = getTitleName(cityName);
        mHeaderFragment = HeaderFragment.newInstance(title);
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.header_fragment, mHeaderFragment);
        ft.commit();
    }

    private String getTitleName(String city) {
        // Type 1 picks the local_food format and anything else local_specialty, with the city
        // substituted into the string.
        return mType == 1 ? getResources().getString(R.string.local_food, city) : getResources()
                .getString(R.string.local_specialty, city);
    }

    private void showLocalSpecialtyFragment() {
        logger.debug("showLocalSpecialtyFragment ");
        mCurrentFragment = LocalSpecialtyListFragment.newInstance(mProvince, mCityName, mXian,
                mType);
        // Replacing the list fragment on every checkIntent call keeps only one list, and it is
        // kept off the back stack.
        mFm.beginTransaction().disallowAddToBackStack()
                .replace(R.id.nearby_specialty_fragment, mCurrentFragment).commit();
    }

    public final HeaderFragment getHeaderFragment() {
        return mHeaderFragment;
    }

    /**
     * A null city falls back to mCityName. A trailing shi or xian is cut by exactly one character
     * when the name is longer than two. The header created in updateHeaderFragmentName is updated
     * in place rather than replaced, so it must already exist.
     */
    public void updateHeaderBar(String city) {
        String cityName;
        String shi = getResources().getString(R.string.shi);
        String xian = getResources().getString(R.string.xian);
        if (city == null) {
            if ((mCityName.endsWith(shi) || mCityName.endsWith(xian)) && (mCityName.length() > 2))
                cityName = mCityName.substring(0, mCityName.length() - 1);
            else
                cityName = mCityName;
        } else {
            if ((city.endsWith(shi) || city.endsWith(xian)) && (city.length() > 2))
                cityName = city.substring(0, city.length() - 1);
            else
                cityName = city;
        }
        getHeaderFragment().updateName(getTitleName(cityName));
    }
}
