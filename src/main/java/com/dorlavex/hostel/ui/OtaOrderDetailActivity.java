/*
 * Shows one hotel order's details and lets the user cancel it. A caller passes in an order id,
 * hotel name and room name. On create, the activity fills in those three values, then a background
 * task sends a signed SOAP read request. parseOtaReadResponse turns the XML reply into an
 * OtaHotelOrder, which fills the remaining views and is cached in the local order database.
 * Cancelling, after a confirmation dialog, runs a second background task whose reply is checked by
 * parseOtaCancelResponse; on success the cached status becomes "C" and the screen closes. Both
 * tasks share mProgressDialog, try the request up to three times and write the request and reply
 * to files when every attempt fails.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.common.CSoapUtils;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDial;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.providers.OtaOrderDbManager;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance shows one order; the order id, hotel name and room name come from the launching
 * intent, and every other field is filled only after the read reply arrives.
 */
public class OtaOrderDetailActivity extends FragmentActivity {

    private final Logger logger = Logger.getLogger(OtaOrderDetailActivity.class);

    /**
     * These keys are shared between selfStartWithIntent and onCreate, so renaming one side alone
     * makes onCreate read null for that value.
     */
    private static final String EXTRA_ORDER_ID = "order_id";
    private static final String EXTRA_HOTEL_NAME = "hotel";
    private static final String EXTRA_ROOM_NAME = "room";

    private TextView mOrderIdTv;
    private TextView mOrderStatusTv;
    private TextView mCreateTimeTv;
    private TextView mOrderPriceTv;
    private TextView mHotelNameTv;
    private TextView mHotelPhoneTv;
    private TextView mRoomNameTv;
    private TextView mRoomNumberTv;
    private TextView mTimeSpanTv;
    private TextView mAddressTv;
    private TextView mCheckInPersonTv;
    private TextView mContactPersonTv;
    private TextView mRequestsTv;
    private TextView mCancelTv;
    private TextView mCallTv;

    private MyBaseApplication appInstance;
    /**
     * Reassigned in each task's onPreExecute and dismissed in that task's onPostExecute or
     * onCancelled, so it always refers to the dialog of the most recently started task.
     */
    private MyDialog mProgressDialog;
    private FragmentManager mFm;

    private String mOrderId;
    private String mHotelName;
    private String mRoomName;
    private MyDial mDial;
    private SharedPreferences mPrefs;

    private ActivityLogoutReceiver mLoggedOutReceiver;

    /**
     * Callers should start the screen through here so that all three extras read in onCreate are
     * present.
     */
    public static void selfStartWithIntent(Context context, String orderId, String hotelname, String roomname) {
        Intent intent = new Intent(context, OtaOrderDetailActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        intent.putExtra(EXTRA_HOTEL_NAME, hotelname);
        intent.putExtra(EXTRA_ROOM_NAME, roomname);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");

        // Window features must be requested before setContentView, which is why both calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.ota_order_detail_activity_layout);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();

        mFm = getSupportFragmentManager();
        appInstance = (MyBaseApplication) getApplication();
        mPrefs = Preferences.getDefaultSharedPrefs(this);

        // dialog for calling
        Intent pending = new Intent(this, ShowSSActivity.class);
        // With CLEAR_TOP, starting this intent while ShowSSActivity is already in the task brings
        // that instance forward and clears the activities above it.
        pending.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mDial = new MyDial(this, pending);

        // if no uniq user id found, resend user request to get one.
        String uniqUserId = Preferences.getOtaUniqUserId(mPrefs);
        // SendOtaUserRequest is started on its own and is not awaited. The read task below fetches
        // the stored id at the moment it runs, so it may still see the empty value.
        if (TextUtils.isEmpty(uniqUserId)) {
            new SendOtaUserRequest(mPrefs, appInstance.getUniqUserId()).start();
        }

        // All three values are kept in fields because the read task, the cancel task and the
        // database helpers use them after onCreate has returned.
        mOrderId = getIntent().getExtras().getString(EXTRA_ORDER_ID);
        mHotelName = getIntent().getExtras().getString(EXTRA_HOTEL_NAME);
        mRoomName = getIntent().getExtras().getString(EXTRA_ROOM_NAME);
        // initUi must run before the read request is sent, because the read task's onPostExecute
        // writes into the view fields bound there.
        initUi();
        updateHeaderFragmentName();
        sendOtaReadRequest();
    }

    private void sendOtaReadRequest() {
        logger.debug("sendOtaReadRequest");

        // The task takes no parameters; it reads mOrderId and the stored user id itself.
        new SendOtaReadRequestTask().execute();
    }

    /**
     * The header is replaced rather than pushed onto the back stack, so pressing Back leaves the
     * activity instead of removing the header.
     */
    private void updateHeaderFragmentName() {
        HeaderFragment f = HeaderFragment.newInstance(getResources().getString(R.string.order_detail));
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.header_fragment, f);
        ft.commit();
    }

    /**
     * Binds every view and fills in the id, hotel name and room name from the extras, so they are
     * visible while the read request is still running.
     */
    private void initUi() {
        logger.debug("initUi");

        mOrderStatusTv = (TextView) findViewById(R.id.status);
        mOrderIdTv = (TextView) findViewById(R.id.id);
        mOrderIdTv.setText(mOrderId);
        mCreateTimeTv = (TextView) findViewById(R.id.create_time);
        mOrderPriceTv = (TextView) findViewById(R.id.price);

        mHotelNameTv = (TextView) findViewById(R.id.hotel_name);
        mHotelNameTv.setText(mHotelName);
        mHotelPhoneTv = (TextView) findViewById(R.id.hotel_phone);
        // The phone view stays empty until a read reply carries a phone number, so a tap before
        // then does nothing.
        mHotelPhoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(mHotelPhoneTv.getText())) {
                    mDial.dial(mHotelPhoneTv.getText().toString());
                }
            }
        });

        mRoomNameTv = (TextView) findViewById(R.id.room_name);
        mRoomNameTv.setText(mRoomName);
        mRoomNumberTv = (TextView) findViewById(R.id.room_number);
        mTimeSpanTv = (TextView) findViewById(R.id.time);
        mAddressTv = (TextView) findViewById(R.id.address);

        mCheckInPersonTv = (TextView) findViewById(R.id.checkin_person);
        mContactPersonTv = (TextView) findViewById(R.id.contact_person);
        mRequestsTv = (TextView) findViewById(R.id.requests);

        mCancelTv = (TextView) findViewById(R.id.cancel);
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug("Cancel btn clicked.");
                AlertDialog.Builder builder = new AlertDialog.Builder(OtaOrderDetailActivity.this)
                        .setIcon(R.drawable.app_logo_small).setTitle(R.string.info);
                builder.setMessage(getResources().getString(R.string.confirm_to_cancel_ota_order));
                // Confirming passes the fixed reason code "508" to the cancel task, which puts it
                // into the OTA_Cancel request as reasonId.
                builder.setPositiveButton(R.string.btn_ok,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            sendOtaCancelRequest("508");
                    }
                });
                // A null listener means the negative button just dismisses the dialog.
                builder.setNegativeButton(R.string.btn_cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        mCallTv = (TextView) findViewById(R.id.call);
        // Nothing in this class sets this view's text, so the number dialled is whatever the
        // layout gives it.
        mCallTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(mCallTv.getText())) {
                    mDial.dial(mCallTv.getText().toString());
                }
            }
        });
    }

    private void sendOtaCancelRequest(String reason) {
        logger.debug("sendOtaCancelRequest");

        // Runs the cancel task with the reason as its only parameter, which doInBackground reads
        // as params[0].
        new SendOtaCancelRequestTask().execute(reason);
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
        MobclickAgent.onResume(this);
        // Lets the dialer refresh its state each time the screen comes back to the foreground.
        mDial.onResume();
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
        // Pairs with the analytics onResume call; each resume needs a matching pause so that
        // sessions are measured.
        MobclickAgent.onPause(this);
    }

    /**
     * Loads the order: it shows a loading dialog, fetches the reply XML off the UI thread and
     * fills the views on the UI thread.
     */
    private class SendOtaReadRequestTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            logger.debug("onPreExecute()");
            mProgressDialog = appInstance.customizeProgressDialog(OtaOrderDetailActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.loading));
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            logger.debug("doInBackground");

            String otaReadResponse = null;
            try {
                // Any exception is only printed, so a failed request leaves otaReadResponse null
                // and onPostExecute shows nothing beyond the values already filled in.
                otaReadResponse = sendOtaRead(mOrderId, Preferences.getOtaUniqUserId(mPrefs));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return otaReadResponse;
        }

        @Override
        protected void onPostExecute(String otaReadResponse) {
            // The dialog is dismissed before parsing, so it closes even when the reply is null or
            // cannot be parsed.
            mProgressDialog.dismiss();

            OtaHotelOrder order = null;
            try {
                order = parseOtaReadResponse(otaReadResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The order is null when the reply was null, failed to parse, or set an error code in
            // the parser; in that case the views and the database are left unchanged.
            if(order != null) {
                // The launch values overwrite the parsed ones, so the database row is keyed by the
                // id this screen was opened with, not by the UniqueID taken from the XML.
                order.setHotelName(mHotelName);
                order.setRoomName(mRoomName);
                order.setOrderId(mOrderId);

                mCreateTimeTv.setText(order.getCreateTime());

                // Each known one-letter status maps to a localized string, compared without regard
                // to case; any other code is shown as it is.
                if ("S".equalsIgnoreCase(order.getResStatus())) {
                    mOrderStatusTv.setText(R.string.order_status_s);
                } else if ("P".equalsIgnoreCase(order.getResStatus())) {
                    mOrderStatusTv.setText(R.string.order_status_p);
                } else if ("G".equalsIgnoreCase(order.getResStatus())) {
                    mOrderStatusTv.setText(R.string.order_status_g);
                } else if ("C".equalsIgnoreCase(order.getResStatus())) {
                    mOrderStatusTv.setText(R.string.order_status_c);
                    // An order already in state "C" cannot be cancelled again, so the button is
                    // disabled.
                    mCancelTv.setEnabled(false);
                } else if("I".equalsIgnoreCase(order.getResStatus())) {
                    mOrderStatusTv.setText(R.string.order_status_i);
                } else if("W".equalsIgnoreCase(order.getResStatus())) {
                    mOrderStatusTv.setText(R.string.order_status_w);
                } else {
                    mOrderStatusTv.setText(order.getResStatus());
                }

                mRoomNumberTv.setText(order.getNumberOfUnits());
                mAddressTv.setText(order.getAddress());

                // The number is shown underlined through an HTML u tag to mark it as tappable;
                // with no phone, the text stays empty and the click listener skips dialling.
                if(!TextUtils.isEmpty(order.getPhone())) {
                    String text = "<u>" + order.getPhone() + "</u>";
                    mHotelPhoneTv.setText(Html.fromHtml(text));
                }

                mCheckInPersonTv.setText(order.getCheckInPerson());
                mContactPersonTv.setText(order.getContactPerson() + " " + order.getContactPhoneNumber());

                // Start and end were already cut at their first space by the parser, so a value
                // such as "X Y" shows as "X".
                mTimeSpanTv.setText(order.getStart() + " ~ " + order.getEnd());
                mTimeSpanTv.getPaint().setFakeBoldText(true);
                mRequestsTv.setText(order.getSpecialRequests());
                // sym_price is a format string that takes the before-tax amount string as its
                // argument.
                mOrderPriceTv.setText(getResources().getString(R.string.sym_price, order.getPrice()));

                // Caching happens only after the views are filled, and only for a non-null order.
                saveOrderInDb(order);
            }
        }

        @Override
        protected void onCancelled() {
            logger.debug("role info rebuit cancelled");
            mProgressDialog.dismiss();
        }
    }

    /**
     * Static pull parser that fills an OtaHotelOrder from the elements it recognises,
     * case-insensitively. It returns null on null input or when any error code was set. Unknown
     * elements are ignored.
     */
    public static OtaHotelOrder parseOtaReadResponse(String otaReadResponse) throws XmlPullParserException, IOException {
        OtaHotelOrder order = null;
        if(otaReadResponse == null) {
             return order;
        }

        // 0 means no error. The header not being Success, or an Error element, sets -2; an Error
        // with Type "3" sets -8; a billing code other than "FG" sets -5. The loop stops at the
        // first non-zero value, and any non-zero value makes the method return null.
        int err = 0;
        // These flags are set by the START_TAG of SpecialRequest or ContactPerson and cleared by
        // its END_TAG, so Text, Surname and Telephone can tell which section they are in.
        boolean specialRequestScope = false;
        boolean contactPersonScope = false;
        // City and address line are joined by whichever element arrives second, with no separator:
        // CityName "A" followed by AddressLine "B 1" gives "AB 1". If only one arrives, the
        // address is never set.
        String city = null;
        String addressLine = null;

        order = new OtaHotelOrder();
        ByteArrayInputStream xml = new ByteArrayInputStream(otaReadResponse.getBytes());
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser pullParser = pullParserFactory.newPullParser();
        pullParser.setInput(xml, "UTF-8");
        int event = pullParser.getEventType();
        while (err == 0 && event != XmlPullParser.END_DOCUMENT) {
            // getName returns null for text events, but only START_TAG and END_TAG events are
            // acted on.
            String nodeName = pullParser.getName();

            switch (event) {
                case XmlPullParser.START_TAG:
                    if ("Header".equalsIgnoreCase(nodeName)) {
                        String result = pullParser.getAttributeValue(null, "ResultCode");
                        if (!"Success".equalsIgnoreCase(result)) {
                            err = -2;
                        }
                    } else if("HotelReservation".equalsIgnoreCase(nodeName)) {
                        String createTime = pullParser.getAttributeValue(null, "CreateDateTime");
                        // The time part after "T" is dropped, so "D T" becomes "D". When idx is 0
                        // or -1, the whole value is kept.
                        int idx = createTime.indexOf("T");
                        if(idx > 0) {
                            createTime = createTime.substring(0, idx);
                            order.setCreateTime(createTime);
                        } else {
                            order.setCreateTime(createTime);
                        }
                        String orderStatus = pullParser.getAttributeValue(null, "OrderStatus");
                        order.setOrderStatus(orderStatus);
                        String resStatus = pullParser.getAttributeValue(null, "ResStatus");
                        order.setResStatus(resStatus);
                    } else if("UniqueID".equalsIgnoreCase(nodeName)) {
                        String type = pullParser.getAttributeValue(null, "Type");
                        // Only a UniqueID with Type "501" sets the order id; UniqueID elements of
                        // any other type are skipped.
                        if("501".equalsIgnoreCase(type)) {
                            String id = pullParser.getAttributeValue(null, "ID");
                            order.setOrderId(id);
                        }
                    } else if("RoomType".equalsIgnoreCase(nodeName)) {
                        String numberOfUnits = pullParser.getAttributeValue(null, "NumberOfUnits");
                        order.setNumberOfUnits(numberOfUnits);
                    } else if("AddressLine".equalsIgnoreCase(nodeName)) {
                        // nextText leaves the parser on this element's END_TAG, and the next()
                        // call at the bottom of the loop moves past it, so that END_TAG never
                        // reaches the switch.
                        addressLine = pullParser.nextText();
                        if(city != null) {
                            order.setAddress(city + addressLine);
                        }
                    } else if("CityName".equalsIgnoreCase(nodeName)) {
                        city = pullParser.nextText();
                        if(addressLine != null) {
                            order.setAddress(city + addressLine);
                        }
                    } else if("ContactNumber".equalsIgnoreCase(nodeName)) {
                        String type = pullParser.getAttributeValue(null, "PhoneTechType");
                        // Only a ContactNumber with PhoneTechType "Data" supplies the hotel phone;
                        // if there are several, the last one wins.
                        if("Data".equalsIgnoreCase(type)) {
                            String phone = pullParser.getAttributeValue(null, "PhoneNumber");
                            order.setPhone(phone);
                        }
                    } else if("BillingInstructionCode".equalsIgnoreCase(nodeName)) {
                          String billingCode = pullParser.getAttributeValue(null, "BillingCode");
                          order.setBillingCode(billingCode);
                          // Any billing code other than "FG" rejects the whole order, even though
                          // the code has already been stored.
                          if(!"FG".equalsIgnoreCase(billingCode)) {
                              err = -5;
                          }
                    } else if("ContactPerson".equalsIgnoreCase(nodeName)) {
                        contactPersonScope = true;
                    } else if("Surname".equalsIgnoreCase(nodeName)) {
                      // Inside ContactPerson the surname replaces the contact name. Outside it,
                      // each surname is appended to the check-in list with a space, so "A"
                      // followed by "B" gives "A B".
                      String surname = pullParser.nextText().trim();
                      if (contactPersonScope) {
                          order.setContactPerson(surname);
                      } else {
                          String last = order.getCheckInPerson();
                          if(!TextUtils.isEmpty(last)) {
                              order.setCheckInPerson(last + " " + surname);
                          } else {
                              order.setCheckInPerson(surname);
                          }
                      }
                    } else if("Telephone".equalsIgnoreCase(nodeName)) {
                        String phoneTechType = pullParser.getAttributeValue(null, "PhoneTechType");
                        // Only a "Data" telephone inside ContactPerson is kept, as the contact's
                        // number; telephones outside that section are ignored.
                        if("Data".equalsIgnoreCase(phoneTechType)) {
                            String phoneNumber = pullParser.getAttributeValue(null, "PhoneNumber");
                            if (contactPersonScope) {
                                order.setContactPhoneNumber(phoneNumber);
                            }
                        }
                    } else if("TimeSpan".equalsIgnoreCase(nodeName)) {
                        String start = pullParser.getAttributeValue(null, "Start");
                        // Start and end are each cut at their first space, so "X Y" keeps "X". A
                        // space at index 0, or no space, leaves the value unchanged.
                        int blankIdx = start.indexOf(" ");
                        if(blankIdx > 0) {
                            start = start.substring(0, blankIdx);
                        }
                        order.setStart(start);

                        String end = pullParser.getAttributeValue(null, "End");
                        blankIdx = end.indexOf(" ");
                        if(blankIdx > 0) {
                            end = end.substring(0, blankIdx);
                        }
                        order.setEnd(end);
                    } else if("SpecialRequest".equalsIgnoreCase(nodeName)) {
                        specialRequestScope = true;
                    } else if("Text".equalsIgnoreCase(nodeName)) {
                        // Text is read for every Text element but stored only inside
                        // SpecialRequest, where the last one wins.
                        String text = pullParser.nextText();
                        if(specialRequestScope) {
                            order.setSpecialRequests(text);
                        }
                    } else if("Total".equalsIgnoreCase(nodeName)) {
                        // The price is kept as the raw AmountBeforeTax string.
                        String amt = pullParser.getAttributeValue(null, "AmountBeforeTax");
                        order.setPrice(amt);
                    } else if("Error".equalsIgnoreCase(nodeName)) {
                        String type = pullParser.getAttributeValue(null, "Type");
                        err = -2;
                        if("3".equals(type)) {
                            err = -8;
                        }
                    }
                break;

                // Leaving a section clears its flag, so a later Surname or Text is not credited to
                // it.
                case XmlPullParser.END_TAG:
                    if("ContactPerson".equalsIgnoreCase(nodeName)){
                         contactPersonScope = false;
                    } else if("SpecialRequest".equalsIgnoreCase(nodeName)) {
                         specialRequestScope = false;
                    }
                    break;
            }

            event = pullParser.next();
        }

        // Even a partly filled order is dropped once an error code is set.
        if(err != 0) {
            order = null;
        }
        return order;
    }

    /**
     * Updates the cached row for this order id, creating one when none exists, with five fields
     * from the parsed order. Database errors are only printed, so the on-screen data is
     * unaffected.
     */
    private void saveOrderInDb(OtaHotelOrder order) {
        logger.debug("saveOrderInDb");
        try {
            OtaHotelReservation ohr = OtaOrderDbManager.getInstance(this).find(order.getOrderId());
            if(ohr == null) {
                ohr = new OtaHotelReservation();
                ohr.setOrderId(order.getOrderId());
            }
            ohr.setCreateTime(order.getCreateTime());
            ohr.setHotelName(order.getHotelName());
            ohr.setPrice(order.getPrice());
            ohr.setStartDate(order.getStart());
            ohr.setResStatus(order.getResStatus());
            OtaOrderDbManager.getInstance(this).save(ohr);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the status of a row that already exists; if the order was never cached, nothing
     * is written.
     */
    private void updateOrderStatusInDb(String status) {
        logger.debug("saveOrderInDb");
        try {
            OtaHotelReservation ohr = OtaOrderDbManager.getInstance(this).find(mOrderId);
            if(ohr != null) {
                ohr.setResStatus(status);
                OtaOrderDbManager.getInstance(this).save(ohr);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a signed OTA_Read request from a CSoapUtils timestamp, fixed parameters and the
     * request type. It posts the request as "requestXML" and returns the raw reply, or null after
     * three failed attempts.
     */
    public static String sendOtaRead(String orderId, String uniqUserId) throws Exception {
         String replay = null;

         // get time stamp
         final CSoapUtils mSoapUtils = new CSoapUtils();
         long ts = mSoapUtils.GetTimeStamp();
         // get sign
         String signature = mSoapUtils.CalculationSignature(String.valueOf(ts),
                 String.valueOf(5739),
                 "YOUR_API_KEY",
                 String.valueOf(146668),
                 OTA_Read.getRequestType());
         // contruct xml
         String otaReadRequest = OTA_Read.construct(String.valueOf(ts), signature, orderId, uniqUserId);
         String paraName = "requestXML";
         // request soap
         int tryCount = 0;
         boolean success = false;
         // Attempts run with tryCount 0, 1 and 2. The 500 ms sleep follows only the first and
         // second failures, so a run that fails completely sleeps 1000 ms in total.
         while (tryCount < 3) {
             replay = mSoapUtils.SendRequestToUrl(otaReadRequest, OTA_Read.getApiUrl(), paraName);
             // This is only a text search for the literal ResultCode="Fail"; any other reply ends
             // the loop, and the parser does the real result check.
             if (!replay.contains("ResultCode=\"Fail\"")) {
                 success = true;
                 break;
             }
             tryCount ++;
             if (tryCount < 3) {
                 Thread.sleep(500);  // 500 ms
             }
         }

         if (!success) {
             // Both files share one millisecond stamp, so a request and its reply can be paired by
             // name.
             long t = System.currentTimeMillis();
             String filename = "OTA_Read_" + t + "_req.xml";
             Utils.save2FtpDir(filename, otaReadRequest);
             filename = "OTA_Read_" + t + "_response.xml";
             Utils.save2FtpDir(filename, replay);
             // Returning null makes the read parser return null, so the screen keeps only its
             // launch values.
             replay = null;
         }
         return replay;
    }

    /**
     * Starts from true and turns false on a null reply, a header ResultCode other than Success, or
     * any Warning or Error element. The loop stops at the first false, so a later element cannot
     * restore success.
     */
    public boolean parseOtaCancelResponse(String replay) throws XmlPullParserException, IOException {
        logger.debug("parseOtaCancelResponse");

        boolean success = true;
        if (replay == null) {
            success = false;
            logger.error("Error!null response.");
            return success;
        }

        ByteArrayInputStream xml = new ByteArrayInputStream(replay.getBytes());
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser pullParser = pullParserFactory.newPullParser();
        pullParser.setInput(xml, "UTF-8");
        int event = pullParser.getEventType();
        while (success && event != XmlPullParser.END_DOCUMENT) {
            String nodeName = pullParser.getName();

            switch (event) {
                case XmlPullParser.START_TAG:
                    if ("Header".equalsIgnoreCase(nodeName)) {
                        String result = pullParser.getAttributeValue(null, "ResultCode");
                        logger.debug("result " + result);
                        if (!"Success".equalsIgnoreCase(result)) {
                            logger.error("ERROR! fetch ota read response failed.");
                            success = false;
                        }
                    } else  if("Warning".equalsIgnoreCase(nodeName)) {
                        success = false;
                    } else if("Error".equalsIgnoreCase(nodeName)) {
                         success = false;
                    } else if ("Success".equalsIgnoreCase(nodeName)) {
                        success = true;
                    }
                    break;
            }
            event = pullParser.next();
        }

        logger.debug("Parse hotel read response completed.");
        return success;
    }

    /**
     * Mirrors the read task for cancelling: a "cancelling" dialog, a three-attempt signed request
     * off the UI thread, then a UI update decided by parseOtaCancelResponse.
     */
    private class SendOtaCancelRequestTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            logger.debug("onPreExecute()");
            mProgressDialog = appInstance.customizeProgressDialog(OtaOrderDetailActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.cancelling));
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            logger.debug("doInBackground");

            try {
                // The reason code passed to execute by sendOtaCancelRequest.
                String reasonId = params[0];
                // get time stamp
                final CSoapUtils mSoapUtils = new CSoapUtils();
                long ts = mSoapUtils.GetTimeStamp();
                // get sign
                String signature = mSoapUtils.CalculationSignature(String.valueOf(ts),
                        String.valueOf(5739),
                        "YOUR_API_KEY",
                        String.valueOf(146668),
                        OTA_Cancel.getRequestType());
                // contruct xml
                String otaCancelRequest = OTA_Cancel.construct(String.valueOf(ts), signature, mOrderId,
                        Preferences.getOtaUniqUserId(mPrefs), reasonId);
                String paraName = "requestXML";
                // request soap
                int tryCount = 0;
                String reply = null;
                boolean success = false;
                while (tryCount < 3) {
                    reply = mSoapUtils.SendRequestToUrl(otaCancelRequest, OTA_Cancel.getApiUrl(), paraName);
                    // The same literal "Fail" text check as in sendOtaRead decides whether to
                    // retry; a reply without it is returned for full parsing.
                    if (!reply.contains("ResultCode=\"Fail\"")) {
                        success = true;
                        break;
                    }
                    tryCount ++;
                    if (tryCount < 3) {
                        Thread.sleep(500);  // 500 ms
                    }
                }

                // After three failures, the request and the last reply are saved under one
                // timestamp and null is returned, which the parser treats as failure.
                if (!success) {
                    long t = System.currentTimeMillis();
                String filename = "OTA_Cancel_" + t + "_req.xml";
                    Utils.save2FtpDir(filename, otaCancelRequest);
                filename = "OTA_Cancel_" + t + "_response.xml";
                    Utils.save2FtpDir(filename, reply);
                    reply = null;
                }
                return reply;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when an exception was thrown; null leads to the failure toast.
            return null;
        }

        @Override
        protected void onCancelled() {
            logger.debug("role info rebuit cancelled");
            mProgressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String reply) {
            // The dialog closes first whatever the outcome; a parse exception leaves success
            // false.
            mProgressDialog.dismiss();
            boolean success = false;
            try {
                success = parseOtaCancelResponse(reply);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On success, the status is shown as cancelled, the button is disabled, the cached
            // status is set to "C" (the same code the read task maps to cancelled) and the
            // activity finishes.
            if(success) {
                mOrderStatusTv.setText(getResources().getString(R.string.order_status_cancel));
                mCancelTv.setEnabled(false);
                updateOrderStatusInDb("C");
                Toast.makeText(OtaOrderDetailActivity.this, R.string.cancel_success, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // On failure, the screen stays open with its previous status and an enabled cancel
                // button, so the user can try again.
                Toast.makeText(OtaOrderDetailActivity.this, R.string.cancel_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
