/*
 * Collects a new ticket agent entry from the user and uploads it as an XML file. onCreate sets up
 * the header and wires the views. Tapping the address area opens a map picker, and
 * onActivityResult stores the returned coordinates, city, county and address. The OK button runs
 * validate, then save copies the form into the shared mTa object and starts FtpStoreTask. That
 * task serialises mTa through save2xml on a background thread and passes the text to
 * Utils.save2FtpDir, while the Back key is intercepted to ask before leaving.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.TicketAgent;
import com.dorlavex.hostel.Constants;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

public class JoinTAActivity extends FragmentActivity {
    
    private final Logger logger = Logger.getLogger(JoinTAActivity.class);
    private FragmentManager mFm;
    private EditText mName;
    private EditText mAddressTV;
    private TextView mCategoryTV;
    private EditText mContact;
    /**
     * Created once in onCreate and filled by save just before the upload starts; the background
     * task reads it, so every setter call must finish before the task is executed.
     */
    private TicketAgent mTa = null;
    private EditText mOpen;
    private Button mOk;
    /**
     * Map-picked coordinates; they stay 0 until a place is chosen, and validate treats a 0 in
     * either one as no address.
     */
    private double mLat;
    private double mLon;
    private String mPlace;
    private String mShi;
    private String mXian;
    private View mAddressLayout;
    private MyBaseApplication appInstance;
    private MyDialog mProgressDialog;
    
    private ActivityLogoutReceiver mLoggedOutReceiver;
    
    /**
     * Starts the screen with a plain intent; it needs no extras.
     */
    public static void selfStartWithIntent(Context context) {
        Intent intent = new Intent(context, JoinTAActivity.class);
        
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        
        // Window features must be requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.join_ta_activity_layout);
        mFm = getSupportFragmentManager();
        appInstance = (MyBaseApplication) getApplication();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
        mTa = new TicketAgent();
        updateHeaderFragmentName();
        displayUi();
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
    public void onResume() {
        super.onResume();
        logger.debug("onResume");
        // Paired with MobclickAgent.onPause so the analytics library can time visits to this
        // screen.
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
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.REQUEST_CODE_SELECT_ON_MAP:
                    // Missing extras fall back to 0, which validate then rejects as no address
                    // chosen.
                    mLat = data.getDoubleExtra("lat", 0);
                    mLon = data.getDoubleExtra("lon", 0);
                    mShi = data.getStringExtra("city");
                    mXian = data.getStringExtra("xian");
                    mPlace = data.getStringExtra("address");
                    String shi = getResources().getString(R.string.shi);
                    String xian = getResources().getString(R.string.xian);
                    // Trims a trailing shi or xian suffix from names longer than two characters,
                    // cutting shi.length() characters in either case; a two-character name keeps
                    // its suffix.
                    if (mShi.length() > 2 && (mShi.endsWith(shi) || mShi.endsWith(xian))) {
                        mShi = mShi.substring(0, mShi.length() - shi.length());
                    }
                    mAddressTV.setText(mPlace);
                    mAddressTV.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            // On any non-OK result with request code 1, the address text is cleared and hidden;
            // the stored coordinates and city are left as they were.
            if (requestCode == 1) {
                // user canceled choose address
                mAddressTV.setText(null);
                mAddressTV.setVisibility(View.GONE);
            }
        }
    }
    
    private void displayUi() {
        logger.debug("displayUi");
        mOk = (Button) findViewById(R.id.ok_btn);
        
        mOk.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // save only runs when every check passes; otherwise validate has already shown the
                // error dialog.
                if (validate())
                    save();
                
            }
        });
        mAddressLayout = findViewById(R.id.address_layout);
        mAddressLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // The picked place comes back through onActivityResult under
                // REQUEST_CODE_SELECT_ON_MAP.
                SelectOnMapActivity.selfStartForResult(JoinTAActivity.this, Constants.REQUEST_CODE_SELECT_ON_MAP);
            }
        });
        mAddressTV = (EditText) findViewById(R.id.address);
        
        mCategoryTV = (TextView) findViewById(R.id.category);
        mCategoryTV.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                selectCategoryDialog();
            }
        });
        mName = (EditText) findViewById(R.id.name);
        
        mContact = (EditText) findViewById(R.id.contact);
        mOpen = (EditText) findViewById(R.id.open);
        
    }
    
    /**
     * Copies the trimmed form values into mTa; contact and open are set only when their text is
     * non-null, and the category label is turned into a kind by Utils.getTicketAgentFromType.
     */
    private void save() {
        logger.debug("save");
        mTa.setName(mName.getText().toString().trim());
        mTa.setCity(mShi);
        mTa.setXian(mXian);
        mTa.setAddress(mAddressTV.getText().toString().trim());
        if (mContact.getText() != null) {
            mTa.setContact(mContact.getText().toString().trim());
        }
        mTa.setKind(Utils.getTicketAgentFromType(this, mCategoryTV.getText().toString().trim()));
        mTa.setLocation(new Gps(mLat, mLon));
        if (mOpen.getText() != null) {
            mTa.setOpen(mOpen.getText().toString().trim());
        }
        
        // A fresh task is created per submission, because an AsyncTask can only be executed once.
        new FtpStoreTask().execute();
    }
    
    /**
     * check if any fields not inputted
     * 
     * @return
     */
    private boolean validate() {
        // Checks run in order and only the first failure is reported: with lat 0 and an empty
        // name, the user sees select_address, not input_name. Only location, city, address text
        // and name are checked.
        logger.debug("validate");
        int errId = -1;
        if (mLat == 0 || mLon == 0) {
            errId = R.string.select_address;
        } else if (TextUtils.isEmpty(mShi)) {
            errId = R.string.select_address;
        } else if (TextUtils.isEmpty(mAddressTV.getText().toString())) {
            errId = R.string.select_address;
        } else if (TextUtils.isEmpty(mName.getText().toString())) {
            errId = R.string.input_name;
        }
        if (errId != -1) {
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
    
    private void updateHeaderFragmentName() {
        // The header is replaced rather than added, and kept off the back stack, so Back never
        // pops it.
        HeaderFragment f = HeaderFragment.newInstance(getResources().getString(R.string.join_ta));
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.header_fragment, f);
        ft.commit();
    }
    
    private void selectCategoryDialog() {
        // Loaded from the same array the dialog shows, so the clicked index maps to the displayed
        // label.
        final String[] categories = getResources().getStringArray(R.array.ta_type);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setItems(R.array.ta_type, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                mCategoryTV.setText(categories[item]);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        // The dialog can only be closed by picking an item or pressing Cancel.
        builder.setCancelable(false);
        builder.create().show();
        
    }
    
    /**
     * covert TicketAgent object to xml format
     * 
     * @param ta
     * @return
     */
    private String save2xml(TicketAgent ta) {
        // Builds one TicketAgent element from CRLF-separated lines, passing text fields through
        // escapeXml and writing the kind as its enum ordinal. Location is written longitude first:
        // lat 30.5 and lon 114.3 give <location>114.3,30.5</location>.
        logger.debug("save2xml");
        String item_header_start = "\r\n<TicketAgent>";
        String item_header_end = "\r\n</TicketAgent>";
        String item_name = "\r\n  <name>%s</name>";
        String item_address = "\r\n  <address>%s</address>";
        String item_xian = "\r\n  <xian>%s</xian>";
        String item_city = "\r\n  <city>%s</city>";
        String item_location = "\r\n  <location>%s,%s</location>";
        String item_kind = "\r\n  <kind>%s</kind>";
        String item_contact = "\r\n  <contact>%s</contact>";
        String item_open = "\r\n  <open>%s</open>";
        
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(item_header_start);
        sbuf.append(String.format(item_name, escapeXml(ta.getName())));
        sbuf.append(String.format(item_address, escapeXml(ta.getAddress())));
        sbuf.append(String.format(item_city, escapeXml(ta.getCity())));
        sbuf.append(String.format(item_xian, escapeXml(ta.getXian())));
        sbuf.append(String.format(item_contact, escapeXml(ta.getContact())));
        sbuf.append(String.format(item_open, escapeXml(ta.getOpen())));
        sbuf.append(String.format(item_kind, ta.getKind().ordinal()));
        sbuf.append(String.format(item_location, ta.getLocation().getLongitude(), ta.getLocation()
                .getLatitude()));
        sbuf.append(item_header_end);
        return sbuf.toString();
    }
    
    /**
     * escape xml special characters in user input, null stays null
     */
    private static String escapeXml(String value) {
        // TextUtils.htmlEncode replaces characters such as ampersand and angle brackets with
        // entities, so user text cannot break the XML structure.
        return value == null ? null : TextUtils.htmlEncode(value);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Back is consumed by returning true; the activity only finishes when the user confirms in
        // the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.app_logo_small);
            builder.setTitle(R.string.info);
            builder.setMessage(R.string.exit_when_editting);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                    
                }
            }).setNeutralButton(R.string.btn_cancel, null).create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Uploads mTa off the UI thread. The pre and post steps run on the UI thread and manage the
     * progress dialog and the OK button.
     */
    private class FtpStoreTask extends AsyncTask<Void, Void, Boolean> {
        
        @Override
        protected void onPreExecute() {
            logger.debug("onPreExecute()");
            // Kept in a field so onPostExecute and onCancelled can dismiss it. OK is disabled to
            // block a second submission while the upload runs.
            mProgressDialog = appInstance.customizeProgressDialog(JoinTAActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.thanks_info));
            mProgressDialog.show();
            mOk.setEnabled(false);
            
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            logger.debug("doInBackground");
            // Each upload gets a distinct name from the current millisecond time, such as TA_
            // followed by the millis and .xml. The Boolean comes straight from Utils.save2FtpDir.
            return Utils.save2FtpDir("TA_" + System.currentTimeMillis() + ".xml",
                    save2xml(mTa));
            
        };
        
        @Override
        protected void onPostExecute(Boolean result) {
            mProgressDialog.dismiss();
            mOk.setEnabled(true);
            // On success the screen closes; on failure OK is already re-enabled, so the filled
            // form stays for a retry.
            if (result) {
                Toast.makeText(JoinTAActivity.this, R.string.thanks_info, Toast.LENGTH_SHORT)
                        .show();
                finish();
            } else {
                Toast.makeText(JoinTAActivity.this, R.string.upload_fail, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        
        @Override
        protected void onCancelled() {
            mProgressDialog.dismiss();
        }
        
    }
    
}
