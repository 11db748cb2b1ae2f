/*
 * Shows the details of one vacation package, identified by the package and city ids passed as
 * intent extras. onCreate installs the header fragment and starts VacationPackageInfoTask, which
 * signs and sends a SOAP XML request on a worker thread, retrying failed replies and saving the
 * exchange to files. Back on the UI thread the reply goes through parseVacationPackageInfo into an
 * OtaTicketDetail. When that succeeds, showUi binds the text views and setPicture loads the first
 * image, either from the picture cache or through an observer on the shared picture fetcher.
 * onDestroy unregisters the logout receiver and detaches any pending image observer.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.common.CSoapUtils;
import com.solvoria.common.ObjectType;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OtaTicketDetailActivity extends FragmentActivity {

    private final Logger logger = Logger.getLogger(OtaTicketDetailActivity.class);
    /**
     * Intent extra keys; selfStartWithIntent always puts both, and onCreate reads both back.
     */
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_START_CITY = "city";

    private ActivityLogoutReceiver mLoggedOutReceiver;

    private FragmentManager mFm;
    private ImageView mPicturesIv;
    private TextView mPicNumberTv;
    private TextView mPriceTv;
    private TextView mNameTv;
    private TextView mExpireTv;
    private TextView mAddressTv;
    private TextView mPaymentTv;
    private TextView mSceneryTypeTv;
    private TextView mDescriptionTv;
    private TextView mDescInfoTv;
    private TextView mBookTv;
    /**
     * Package and city ids taken from the launch intent and sent in the package-info request.
     */
    private String mCurrentPkgId;
    private String mCurrentCityId;
    private MyBaseApplication appInstance;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the request task.
     */
    private MyDialog mProgressDialog;
    /**
     * Pending image-download observer, kept so onDestroy can detach it from the shared picture
     * fetcher.
     */
    private RemoteResourceManager.PictureFetchObserver mImageObserver;

    public static void selfStartWithIntent(Context context, String id, String city) {
        final Intent intent = new Intent(
                context,
                OtaTicketDetailActivity.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_START_CITY, city);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.ota_ticket_detail_activity_layout);
        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
        mFm = getSupportFragmentManager();
        appInstance = (MyBaseApplication) getApplication();
        // getExtras is non-null only when the intent carries extras, as it does when the activity
        // is launched through selfStartWithIntent.
        mCurrentPkgId = getIntent().getExtras().getString(EXTRA_ID);
        mCurrentCityId = getIntent().getExtras().getString(EXTRA_START_CITY);
        updateHeaderFragmentName();
        // Starts the network request; the views are filled in only once the reply has been parsed.
        sendVacationPackageInfo();
    }

    private void updateHeaderFragmentName() {
        Fragment f = HeaderFragment.newInstance(getResources().getString(R.string.ota_ticket_detail));
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.header_fragment, f);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");
        mLoggedOutReceiver.unregister();
        // The anonymous observer holds a reference to this activity; removing it stops a late
        // download from updating views of a destroyed activity.
        if (mImageObserver != null) {
            appInstance.getPictureFetcher().deleteObserver(mImageObserver);
            mImageObserver = null;
        }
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

    /**
     * Fetches the package info over SOAP on a worker thread, with a progress dialog shown from
     * onPreExecute until onPostExecute.
     */
    private class VacationPackageInfoTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            logger.debug("onPreExecute()");
            mProgressDialog = appInstance
                    .customizeProgressDialog(OtaTicketDetailActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.loading));
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            logger.debug("doInBackground send OTA_VacationPackageInfo");
            String res = null;
            try {
                CSoapUtils mSoapUtils = new CSoapUtils();
                // The same timestamp goes into both the signature and the request XML, so both
                // must use this one value.
                long timespan = mSoapUtils.GetTimeStamp();
                // The signature is computed over the timestamp, the three account constants and
                // the request type of OTA_VacationPackageInfo.
                String strSignature = mSoapUtils
                        .CalculationSignature(
                                String.valueOf(timespan),
                                "ALLIANCE_ID_PLACEHOLDER",
                                "ACCESS_KEY_PLACEHOLDER",
                                "SITE_ID_PLACEHOLDER",
                                OTA_VacationPackageInfo.getRequestType());
                String strXml = OTA_VacationPackageInfo.construct(
                        String.valueOf(timespan), strSignature,
                        mCurrentCityId, mCurrentPkgId);

                String requestName = "requestXML";
                int sendCount = 0;
                // Retry loop: a reply containing ResultCode="Fail" is resent after 500 ms, with at
                // most three sends in all. Trace: send 1 fails (count 1), sleep; send 2 fails
                // (count 2), sleep; send 3 fails (count 3), the request and reply are saved and
                // the loop ends with the failing reply still in res.
                for (; ; ) {
                    res = mSoapUtils.SendRequestToUrl(strXml,
                            OTA_VacationPackageInfo.getApiUrl(), requestName);
                    if (!res.contains("ResultCode=\"Fail\"")) {
                        break;
                    }
                    sendCount++;
                    if (sendCount >= 3) {
                        long time = System.currentTimeMillis();
                        // Failed exchanges are saved under a time-based name, so each final
                        // failure gets its own pair of files.
                        Utils.save2FtpDir("OTA_VacationPackageInfo_" + time + "_req.xml", strXml);
                        Utils.save2FtpDir("OTA_VacationPackageInfo_" + time + "_response.xml", res);
                        break;
                    }
                    Thread.sleep(500);
                }
                // Every outcome, success or final failure, is also written under names keyed by
                // the package id.
                Utils.writeXml(
                        "OTA_VacationPackageInfo_" + mCurrentPkgId + "_req.xml",
                        strXml);
                Utils.writeXml(
                        "OTA_VacationPackageInfo_" + mCurrentPkgId + "_response.xml",
                        res);
                return res;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(String reply) {
            // The dialog is always created in onPreExecute, so it is non-null here.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Parsing runs here, on the UI thread.
            OtaTicketDetail otd = parseVacationPackageInfo(reply);
            if (otd != null) {
                showUi(otd);
            }
        }
    }

    private void sendVacationPackageInfo() {
        logger.debug("sendVacationPackageInfo");
        new VacationPackageInfoTask().execute();
    }

    /**
     * Walks the reply with a pull parser, matching element names case-insensitively wherever they
     * appear, and copies their text into a new OtaTicketDetail. Image URLs and description entries
     * are accepted only inside their enclosing elements, which are tracked by three scope flags
     * that START_TAG sets and END_TAG clears. Returns null for a null reply or for any exception
     * during parsing.
     */
    public OtaTicketDetail parseVacationPackageInfo(String result) {
        logger.debug("parseVacationPackageInfo ");
        OtaTicketDetail otd = null;
        if (result == null) {
            return otd;
        }
        ByteArrayInputStream xml = null;
        boolean imageListElemScope = false, vacationDescInfoScope = false, vacationDescDetailScope = false;
        String desc = null;
        try {
            otd = new OtaTicketDetail();
            xml = new ByteArrayInputStream(result.getBytes());
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory
                    .newInstance();
            XmlPullParser pullParser = pullParserFactory.newPullParser();
            pullParser.setInput(xml, "UTF-8");
            int event = pullParser.getEventType();

            boolean success = true;
            while (success) {
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                String nodeName = pullParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("Header".equalsIgnoreCase(nodeName)) {
                            String resultCode = pullParser.getAttributeValue(
                                    null, "ResultCode");
                            logger.debug("result " + resultCode);
                            // A Header whose ResultCode is not Success ends the loop through the
                            // success flag, because this break only leaves the switch. Fields set
                            // before the Header stay in the returned object.
                            if (!"Success".equalsIgnoreCase(resultCode)) {
                                logger.error("ERROR! fetch rate plan failed.");
                                success = false;
                                break;
                            }
                        } else if ("Pkg".equalsIgnoreCase(nodeName)) {
                            // nextText returns the element's text and leaves the parser on its
                            // END_TAG, which next() below then moves past.
                            String pkgId = pullParser.nextText();
                            otd.setPkgId(pkgId);
                        } else if ("PkgName".equalsIgnoreCase(nodeName)) {
                            String name = pullParser.nextText();
                            otd.setName(name);
                        } else if ("MinPrice".equalsIgnoreCase(nodeName)) {
                            // Keeps the first MinPrice with non-empty text and ignores later ones.
                            // Example: prices 120 then 95 leave 120.
                            if (TextUtils.isEmpty(otd.getPrice())) {
                                String minPrice = pullParser.nextText();
                                otd.setPrice(minPrice);
                            }
                        } else if ("PkgCharacteristic"
                                .equalsIgnoreCase(nodeName)) {
                            String shortDesc = pullParser.nextText();
                            otd.setShortDesc(shortDesc);
                        } else if ("ChdPriceAdjust"
                                .equalsIgnoreCase(nodeName)) {
                            String childPrice = pullParser.nextText();
                            otd.setChildPrice(childPrice);
                        } else if ("PaymentType".equalsIgnoreCase(nodeName)) {
                            String payOnline = pullParser.nextText();
                            // Only the code D, in any letter case, marks online payment; any other
                            // value means pay on site.
                            otd.setPayOnline("D".equalsIgnoreCase(payOnline));
                        } else if ("ExpireDate".equalsIgnoreCase(nodeName)) {
                            String expireDates = pullParser.nextText();
                            otd.setExpireDates(expireDates);
                        } else if ("ImageList".equalsIgnoreCase(nodeName)) {
                            imageListElemScope = true;
                        } else if ("ImgURL".equalsIgnoreCase(nodeName)) {
                            if (imageListElemScope) {
                                String url = pullParser.nextText();
                                otd.getPicUrls().add(url);
                            }
                        } else if ("VacationDescInfo".equalsIgnoreCase(nodeName)) {
                            vacationDescInfoScope = true;
                        } else if ("VacationDescDetail".equalsIgnoreCase(nodeName)) {
                            vacationDescDetailScope = true;
                        } else if ("Desc".equalsIgnoreCase(nodeName)) {
                            if (vacationDescInfoScope) {
                                // Desc becomes the current section title for the Detail elements
                                // that follow.
                                desc = pullParser.nextText();
                            }
                        } else if ("Detail".equalsIgnoreCase(nodeName)) {
                            // A Detail needs both the detail scope and a previously read Desc;
                            // otherwise it is skipped. Details that share a title are appended to
                            // one list, so Desc A followed by Details x and y gives A mapped to
                            // [x, y].
                            if (vacationDescDetailScope && desc != null) {
                                String detail = pullParser.nextText();
                                ArrayList<String> details = otd.getDescInfo().get(desc);
                                if (details == null) {
                                    details = new ArrayList<>();
                                    otd.getDescInfo().put(desc, details);
                                    details.add(detail);
                                } else {
                                    details.add(detail);
                                }

                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("ImageList".equalsIgnoreCase(nodeName)) {
                            imageListElemScope = false;
                        } else if ("VacationDescInfo".equalsIgnoreCase(nodeName)) {
                            vacationDescInfoScope = false;
                        } else if ("VacationDescDetail".equalsIgnoreCase(nodeName)) {
                            vacationDescDetailScope = false;
                        }
                        break;
                }

                // Advances to the next event; after a nextText call this moves past the element's
                // END_TAG.
                event = pullParser.next();
            }
            logger.debug("Parse hotel completed.");
        } catch (Exception e) {
            // A failure part-way through discards the partly filled object.
            otd = null;
            e.printStackTrace();
        }

        return otd;
    }

    /**
     * Looks up the views only now, after a successful parse, so they remain unset if the request
     * or the parse failed.
     */
    private void showUi(final OtaTicketDetail otd) {
        mPicturesIv = (ImageView) findViewById(R.id.picture_iv);
        mPicNumberTv = (TextView) findViewById(R.id.pic_number_tv);
        mPriceTv = (TextView) findViewById(R.id.price_tv);
        mNameTv = (TextView) findViewById(R.id.name_tv);
        mExpireTv = (TextView) findViewById(R.id.expire_date_tv);
        mAddressTv = (TextView) findViewById(R.id.address_tv);
        mPaymentTv = (TextView) findViewById(R.id.payment_tv);
        mSceneryTypeTv = (TextView) findViewById(R.id.type_tv);
        mDescriptionTv = (TextView) findViewById(R.id.description_tv);
        mDescInfoTv = (TextView) findViewById(R.id.descInfo_tv);
        mBookTv = (TextView) findViewById(R.id.book_tv);
        mBookTv.getPaint().setFakeBoldText(true);
        mBookTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Booking only shows a toast.
                Toast.makeText(OtaTicketDetailActivity.this, "Book", Toast.LENGTH_SHORT).show();
            }
        });
        mPicturesIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (otd.getPicUrls() != null && otd.getPicUrls().size() != 0) {
                    // Opens the gallery with all image URLs; the package id must parse as a long.
                    ShowPicturesActivity.selfStartWithIntent(OtaTicketDetailActivity.this,
                            ObjectType.E_SceneryTicket, Long.parseLong(otd.getPkgId()), otd.getPicUrls());
                }
            }
        });
        if (otd.getPicUrls() != null && otd.getPicUrls().size() > 0) {
            // Shows the image count through the pic_num format string.
            mPicNumberTv.setText(getResources().getString(R.string.pic_num, otd.getPicUrls().size()));
            mPicNumberTv.setVisibility(View.VISIBLE);
        } else {
            mPicNumberTv.setVisibility(View.GONE);
        }
        mPriceTv.setText(getResources().getString(R.string.sym_price, otd.getPrice()));
        mNameTv.setText(otd.getName());
        if (otd.getExpireDates() != null) {
            String date = otd.getExpireDates();
            // Keeps only the part before the first T, so a value shaped like YYYY-MM-DDThh:mm:ss
            // shows as YYYY-MM-DD. A T at index 0, or no T at all, leaves the text unchanged.
            int index = date.indexOf("T");
            if (index > 0) {
                date = date.substring(0, index);
            }
            mExpireTv.setText(date);
            mExpireTv.setVisibility(View.VISIBLE);
        } else {
            mExpireTv.setVisibility(View.GONE);
        }
        if (otd.isPayOnline()) {
            mPaymentTv.setText(R.string.online_pay);
        } else {
            mPaymentTv.setText(R.string.onsite_pay);
        }
        // The short description is decoded twice. The first pass turns escaped entities into
        // markup text and the second renders it. For example, "&lt;b&gt;x&lt;/b&gt;" becomes
        // "<b>x</b>", which then shows as bold x.
        Spanned tmp = otd.getShortDesc() != null ? Html.fromHtml(otd.getShortDesc()) : null;
        if (tmp != null) {
            mDescriptionTv.setText(Html.fromHtml(tmp.toString()));
        } else {
            // tmp is null here, which clears the view.
            mDescriptionTv.setText(tmp);
        }

        if (otd.getDescInfo() != null) {
            Set<String> keys = otd.getDescInfo().keySet();
            Iterator<String> it = keys.iterator();
            StringBuffer sbuf = new StringBuffer();
            while (it.hasNext()) {
                String title = it.next();
                sbuf.append("<br><b>" + title + "</b>" + "<br>");
                ArrayList<String> descInfos = otd.getDescInfo().get(title);
                int i = 1;
                for (String descInfo : descInfos) {
                    sbuf.append((i++) + ". " + descInfo + "<br>");
                }
            }
            mDescInfoTv.setText(Html.fromHtml(sbuf.toString()));
        }
        setPicture(otd);
    }

    /**
     * Shows the first image URL from the local cache when possible. A thrown exception from the
     * cache lookup counts as a miss and starts a download, with an observer that re-reads the
     * cache on success. A null return without an exception leaves the image view unchanged.
     */
    public void setPicture(final OtaTicketDetail otd) {
        logger.debug("setPicture");
        Bitmap bmp = null;
        if (otd.getPicUrls() != null && otd.getPicUrls().size() != 0) {
            final String picUrl = otd.getPicUrls().get(0);
            try {
                bmp = appInstance.getPictureFetcher()
                        .fetchCachedHeadPhoto(ObjectType.E_SceneryTicket, Long.parseLong(otd.getPkgId()), picUrl);
                if (bmp != null) {
                    mPicturesIv.setImageBitmap(bmp);
                    // CENTER_CROP fills the view while keeping the aspect ratio and crops the
                    // overflow.
                    mPicturesIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } catch (Exception e) {
                // Not cached yet: fetch the picture and show it once the download completes.
                RemoteResourceManager.PictureFetchObserver imageObserver =
                        new RemoteResourceManager.PictureFetchObserver(Long.parseLong(otd.getPkgId()), picUrl) {
                            @Override
                            public void fetchCompleted(Observable observable, final FetchResult result) {
                                logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
                                // Detaches itself on the first completion, so it runs only once.
                                observable.deleteObserver(this);
                                if (result.isSuccess()) {
                                    // View updates are posted to the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bitmap bmp = null;
                                            try {
                                                // Re-reads the downloaded picture from the cache; a
                                                // failed lookup is swallowed and leaves the image
                                                // unset.
                                                bmp = appInstance.getPictureFetcher()
                                                        .fetchCachedHeadPhoto(ObjectType.E_SceneryTicket,
                                                                Long.parseLong(otd.getPkgId()), picUrl);

                                            } catch (Exception e) {
                                            }
                                            if (bmp != null) {
                                                mPicturesIv.setImageBitmap(bmp);
                                                mPicturesIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                appInstance.getPictureFetcher().addObserver(imageObserver);
                // Kept so onDestroy can remove it if the download is still pending.
                mImageObserver = imageObserver;
                // A false return from fetchUrl removes the observer right away rather than waiting
                // for a callback.
                if (!appInstance.getPictureFetcher().fetchUrl(ObjectType.E_SceneryTicket,
                        Long.parseLong(otd.getPkgId()), picUrl)) {
                    appInstance.getPictureFetcher().deleteObserver(imageObserver);
                }
            }
        }
    }

}
