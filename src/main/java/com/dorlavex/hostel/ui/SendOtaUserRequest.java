/*
 * Requests a unique user ID from a SOAP web service and stores it through
 * Preferences.setOtaUniqUserId in the given SharedPreferences. OtaUerRequestTask signs a request
 * built by OTA_UserUniqueID with a timestamp. It resends the request while the reply carries a
 * failing result code, and returns the raw XML or null. parseUserResponse scans that XML and
 * returns the UID only when no header, return code or error element signals failure. start runs
 * the task in the background and stores the result in onPostExecute; startAndWait also blocks on
 * the task's result and stores it itself.
 */
package com.dorlavex.hostel.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.solvoria.common.CSoapUtils;
import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SendOtaUserRequest {
    // Log
    private final Logger logger = Logger.getLogger(SendOtaUserRequest.class);

    /**
     * Destination for the parsed ID; both onPostExecute and startAndWait write to it.
     */
    private SharedPreferences mPrefs = null;
    /**
     * Passed into OTA_UserUniqueID.construct as part of every request.
     */
    private String mUidKey;

    public SendOtaUserRequest(SharedPreferences prefs, String uidKey) {
        mPrefs = prefs;
        mUidKey = uidKey;
    }

    public void start() {
        // Returns at once; the ID is parsed and stored later in the task's onPostExecute.
        new OtaUerRequestTask().execute();
    }

    public void startAndWait() {
        try {
            // get blocks the caller until doInBackground returns. Interruption or a failure inside
            // the task lands in the catch below without storing anything here.
            String result = new OtaUerRequestTask().execute().get();
            String uniqUserId = parseUserResponse(result);
            Preferences.setOtaUniqUserId(mPrefs, uniqUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class OtaUerRequestTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            logger.debug("onPreExecute()");
        }
    
        @Override
        protected String doInBackground(Void... params) {
            logger.debug("doInBackground");
            try {
                String response = null;
                CSoapUtils mSoapUtils = new CSoapUtils();
                // One timestamp goes into both the signature and the request, so the two always
                // carry the same value.
                long timestamp = mSoapUtils.GetTimeStamp();
                String signature = mSoapUtils.CalculationSignature(String.valueOf(timestamp),
                        "YOUR_ALLIANCE_ID", "YOUR_API_KEY",
                        "YOUR_SID", OTA_UserUniqueID.getRequestType());
                String request = OTA_UserUniqueID.construct(String.valueOf(timestamp), signature,
                        mUidKey);
                String url = OTA_UserUniqueID.getApiUrl();
                String parametervale = "requestXML";
                int retry = 0;
                // Retries only while the reply contains ResultCode="Fail". For example Fail, Fail,
                // Fail gives retry 1 and 2 with a 500 ms pause after each, and at 3 saves request
                // and reply under a shared millisecond name and returns null. Any other reply ends
                // the loop at once and is returned as it is.
                do {
                    response = mSoapUtils.SendRequestToUrl(request, url, parametervale);
                    // A null reply would throw here and end in the catch, so the task yields null.
                    if (response.contains("ResultCode=\"Fail\"")) {
                        retry++;
                        if (retry >= 3) {
                            long timeMs = System.currentTimeMillis();
                            Utils.save2FtpDir("User_Request_" + timeMs + ".xml", request);
                            Utils.save2FtpDir("User_Response_" + timeMs + ".xml", response);
                            response = null;
                            break;
                        } else {
                            Thread.sleep(500);
                        }
                    } else {
                        break;
                    }
                } while (true);
                return response;
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, makes the task yield null.
                e.printStackTrace();
                return null;
            }
        }
    
        @Override
        protected void onPostExecute(String response) {
            try {
                // Runs on the UI thread; a null response parses to null, and that null is passed
                // on to the preference setter.
                String uniqUserId = parseUserResponse(response);
                Preferences.setOtaUniqUserId(mPrefs, uniqUserId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inspects only START_TAG events. The error flag is set by a Header whose ResultCode attribute
     * is not "Success" (compared case-insensitively), a RetCode text other than "0", or any Error
     * element, and it stops the scan at once. For example, Success plus UniqueUID "abc" plus
     * RetCode "0" returns "abc", while RetCode "5" returns null even though "abc" was already
     * read.
     */
    public String parseUserResponse(String response) throws XmlPullParserException, IOException {
        logger.debug("parseUserResponse");
        boolean error = false;
        String UID = null;
        if (response == null) {
            logger.error("Error! null response.");
            error = true;
        } else {
            ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(response.getBytes());
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = pullParserFactory.newPullParser();
            pullParser.setInput(tInputStringStream, "UTF-8");
            int eventType = pullParser.getEventType();

            while (!error && (eventType != XmlPullParser.END_DOCUMENT)) {
                // getName is read for every event but used only under START_TAG, where it is the
                // element name.
                String nodeName = pullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("Header".equalsIgnoreCase(nodeName)) {
                            String resultCode = pullParser.getAttributeValue(null, "ResultCode");
                            logger.debug("result " + resultCode);
                            if (!"Success".equalsIgnoreCase(resultCode)) {
                                error = true;
                                logger.error("ERROR! fetch HotelResReponse failed.");
                            }
                        } else if ("UniqueUID".equalsIgnoreCase(nodeName)) {
                            // nextText consumes the text and leaves the parser on the closing tag,
                            // so the next() call below moves past that element.
                            UID = pullParser.nextText();
                            logger.debug("uniqUserId:" + UID);
                        } else if ("RetCode".equalsIgnoreCase(nodeName)) {
                            String retCode = pullParser.nextText();
                            logger.debug("ret:" + retCode);
                            if (!"0".equalsIgnoreCase(retCode)) {
                                error = true;
                            }
                        } else if ("Error".equalsIgnoreCase(nodeName)) {
                            String type = pullParser.getAttributeValue(null, "Type");
                            logger.debug("Error type :" + type);
                            error = true;
                        }
                        break;
                    default:
                        break;
                }
                eventType = pullParser.next();
            }
            logger.debug("Parse user response completed.");
            // An error discards any UID read before the failing element was reached.
            if (error) {
                UID = null;
            }
        }
        return UID;
    }
}
