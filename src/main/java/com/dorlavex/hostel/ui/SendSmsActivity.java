/*
 * Lets the user send a message text by SMS to one or more comma-separated mobile numbers.
 * selfStartWithIntent opens the screen only for a non-empty message, which onCreate puts into the
 * content field. The phonebook icon starts SelectPhonebookActivity for a result, and
 * onActivityResult appends the returned number to the number field. The send button checks every
 * number before sending to any, and then sends each part of the split text to each number. Sent
 * and delivered broadcasts go to two receivers that are registered only between onResume and
 * onPause, and Back asks for confirmation before finishing.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.log4j.Logger;

public class SendSmsActivity extends FragmentActivity {
    private final Logger logger = Logger.getLogger(SendSmsActivity.class);
    /**
     * Broadcast actions fired by the PendingIntents handed to SmsManager; the same strings build
     * the receivers' filters in onResume.
     */
    private static final String SENT = "sms_sent";
    private static final String DELIVERED = "sms_delivered";
    /**
     * Extra key shared by selfStartWithIntent when writing the message and onCreate when reading
     * it.
     */
    private static final String EXTRA_TEXT_MESSAGE = "text_message";

    private ActivityLogoutReceiver mLoggedOutReceiver;
    private String mTextMessage;
    private Button mSendBtn;
    private EditText mNumberET;
    private EditText mContextET;
    private ImageView mPhonebookIv;
    private FragmentManager mFm;
    private MyBaseApplication appInstance;

    /**
     * A null or empty message starts nothing.
     */
    public static void selfStartWithIntent(Context context, String message) {
        if (!TextUtils.isEmpty(message)) {
            Intent intent = new Intent(context, SendSmsActivity.class);
            intent.putExtra(EXTRA_TEXT_MESSAGE, message);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.send_sms_layout);
        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
        appInstance = (MyBaseApplication) getApplication();
        mFm = getSupportFragmentManager();

        // getStringExtra returns null when the extra is missing, and setText then leaves the field
        // empty.
        mTextMessage = getIntent().getStringExtra(EXTRA_TEXT_MESSAGE);
        mContextET = (EditText) findViewById(R.id.content_et);
        mContextET.setText(mTextMessage);
        mPhonebookIv = (ImageView) findViewById(R.id.phonebook_img);
        mPhonebookIv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The request code lets onActivityResult tell this result apart from any other.
                SelectPhonebookActivity.selfStartForResult(SendSmsActivity.this, SelectPhonebookActivity.REQUEST_CODE_SELECT_CONTACT);
            }
        });
        mNumberET = (EditText) findViewById(R.id.friends);
        mSendBtn = (Button) findViewById(R.id.send);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty field shows a dialog and returns before any SMS is sent.
                if (mNumberET.getText().length() == 0) {
                    AlertDialog.Builder bulider = new AlertDialog.Builder(SendSmsActivity.this);
                    bulider.setMessage(R.string.not_choose_friends);
                    bulider.setPositiveButton(R.string.btn_ok, null);
                    bulider.create().show();
                    return;
                }
                // Only the whole text is trimmed. For example, "111,222" yields "111" and "222",
                // but a space typed after a comma stays at the start of the next piece.
                String[] numberArray = mNumberET.getText().toString().trim().split(",");
                // All numbers are checked before the send loop, so one rejected number stops the
                // whole send, and the dialog names the first one rejected.
                for (String number : numberArray) {
                    if (!Utils.isMobilePhoneNumber(number)) {
                        AlertDialog.Builder bulider = new AlertDialog.Builder(SendSmsActivity.this);
                        bulider.setMessage(getResources().getString(R.string.wrong_mobile_phone_format, number));
                        bulider.setPositiveButton(R.string.btn_ok, null);
                        bulider.create().show();
                        return;
                    }
                }
                for (String number : numberArray) {
                    // Request code 0 and an identical action each time make getBroadcast return
                    // the same PendingIntent for every number and part.
                    PendingIntent sentPI = PendingIntent.getBroadcast(SendSmsActivity.this, 0, new Intent(SENT), 0);
                    PendingIntent deliveredPI = PendingIntent.getBroadcast(SendSmsActivity.this, 0, new Intent(DELIVERED), 0);
                    SmsManager sms = SmsManager.getDefault();
                    if (sms != null) {
                        logger.debug("call SmsManager API.");
                        // divideMessage splits long text into parts that each fit one SMS. Every
                        // part is sent with the same PendingIntents, so the receivers can fire
                        // once per part and per number.
                        List<String> messageTexts = sms.divideMessage(mContextET.getText().toString());
                        for (String messageText : messageTexts) {
                            sms.sendTextMessage(number, null, messageText, sentPI, deliveredPI);
                        }
                    }
                }
                // Only the numbers are cleared, so the same text can go to other recipients. The
                // toast appears when the parts have been handed to SmsManager, before any sent or
                // delivered broadcast arrives.
                mNumberET.setText(null);
                Toast.makeText(SendSmsActivity.this, R.string.send_sms_complete, Toast.LENGTH_SHORT).show();
            }
        });
        updateHeaderFragmentName();
    }

    private void updateHeaderFragmentName() {
        HeaderFragment f = HeaderFragment.newInstance(getResources().getString(R.string.invite_friend_layout_title));
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.header_fragment, f);
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("onActivityResult " + requestCode + "," + resultCode);
        // Acts only on RESULT_OK for the phonebook request, reading the number from the
        // "phonebook_number" extra.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SelectPhonebookActivity.REQUEST_CODE_SELECT_CONTACT) {
                String name = data.getStringExtra("phonebook_name");
                String number = data.getStringExtra("phonebook_number");
                SelectPhonebookActivity.ContactItem item = new SelectPhonebookActivity.ContactItem();
                item.name = name;
                item.number = number;
                // Rebuilds the field text: the trimmed existing text gets a trailing comma if it
                // lacks one, and then the number is added. For example "111" plus "222" gives
                // "111,222".
                StringBuffer sbuf = new StringBuffer();
                if (mNumberET.getText().length() > 0) {
                    String preTxt = mNumberET.getText().toString().trim();
                    sbuf.append(preTxt);
                    if (!preTxt.endsWith(",")) {
                        sbuf.append(",");
                    }
                }
                // The check is a plain substring test, so "111" returned again onto "111" leaves
                // "111," in the field.
                if (!sbuf.toString().contains(item.number)) {
                    sbuf.append(item.number);
                }
                mNumberET.setText(sbuf.toString());
            }
        }
    }

    private BroadcastReceiver mSentSMS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // getResultCode holds the outcome the SMS system set for this broadcast; anything
            // other than RESULT_OK shows the failure toast.
            switch (getResultCode()) {
            case Activity.RESULT_OK:
                break;
            default:
                Toast.makeText(SendSmsActivity.this, "SMS sent failed!", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    private BroadcastReceiver mDeliveredSMS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (getResultCode()) {
            case Activity.RESULT_OK:
                break;
            default:
                Toast.makeText(SendSmsActivity.this, "SMS not delivered", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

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
        // Receivers exist only while the activity is resumed, so reports that arrive while paused
        // raise no toast; onPause must unregister exactly these two.
        registerReceiver(mSentSMS, new IntentFilter(SENT));
        registerReceiver(mDeliveredSMS, new IntentFilter(DELIVERED));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        unregisterReceiver(mSentSMS);
        unregisterReceiver(mDeliveredSMS);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a dialog: OK finishes the activity, and Cancel only closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SendSmsActivity.this);
            builder.setIcon(R.drawable.app_logo_small);
            builder.setTitle(R.string.info);
            builder.setMessage(R.string.exit_when_editting);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            }).setNeutralButton(R.string.btn_cancel, null).create().show();
            // consume the key so the activity only closes after confirmation
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the message from the starting intent, not the text as edited in the field.
     */
    public String getTextMessage() {
        return mTextMessage;
    }
}
