/*
 * Shows a header and a contact list fragment, and fills the list with mobile numbers read from the
 * device's contacts provider on a background task. onCreate attaches both fragments before
 * starting ReadPhonebookTask. The task shows a progress dialog in onPreExecute. Its doInBackground
 * walks each contact that has a phone number, queries that contact's phone rows and passes each
 * one through addContact into the shared numbers list. onPostExecute hands that list to the
 * fragment, and onDestroy cancels the task and dismisses the dialog.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.ContactsListFragment;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class SelectPhonebookActivity extends FragmentActivity {
    /**
     * Request code that callers such as SendSmsActivity pass to selfStartForResult; it comes back
     * in their onActivityResult so they can recognise this screen's result.
     */
    public static final int REQUEST_CODE_SELECT_CONTACT = 0;
    private final Logger logger = Logger.getLogger(SelectPhonebookActivity.class);
    private ActivityLogoutReceiver mLoggedOutReceiver;
    private MyDialog mProgressDialog;
    /**
     * Filled on the background thread by addContact and handed to the list fragment in
     * onPostExecute; getContacts returns this same instance, and equal ContactItems are never
     * added twice.
     */
    private ArrayList<ContactItem> numbers = new ArrayList<ContactItem>();
    private Set<ContactItem> select = new HashSet<ContactItem>();
    private ContactsListFragment mContactListFragement;
    private FragmentManager mFm;
    private MyBaseApplication appInstance;
    private ReadPhonebookTask mReadTask;

    /**
     * The requestCode is returned unchanged to the calling activity's onActivityResult together
     * with whatever result this activity sets.
     */
    public static void selfStartForResult(Activity context, int requestCode) {
        Intent intent = new Intent(context, SelectPhonebookActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        // Window features must be requested before setContentView, otherwise Android throws at
        // runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.select_phonebook_layout);
        // register returns the receiver itself, which is kept so onDestroy can unregister it.
        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
        appInstance = (MyBaseApplication) getApplication();
        mFm = getSupportFragmentManager();
        // The list fragment is created before the task starts, so onPostExecute normally finds
        // mContactListFragement set, though it still checks for null.
        showFragment();
        updateHeaderFragmentName();

        // Contact queries run on an AsyncTask so the provider is not read on the UI thread.
        mReadTask = new ReadPhonebookTask();
        mReadTask.execute();
    }

    private void updateHeaderFragmentName() {
        HeaderFragment f = HeaderFragment.newInstance(getResources().getString(R.string.select_friends));
        FragmentTransaction ft = mFm.beginTransaction();
        // The header is swapped in without a back stack entry, so pressing Back does not undo it.
        ft.disallowAddToBackStack();
        ft.replace(R.id.header_fragment, f);
        ft.commit();
    }

    private void showFragment() {
        mContactListFragement = ContactsListFragment.newInstance();
        mFm.beginTransaction().replace(R.id.contacts_fragment, mContactListFragement).commit();
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");
        // cancel(true) may interrupt the background thread; once cancelled, onCancelled runs
        // instead of onPostExecute, and both of them dismiss the dialog.
        if (mReadTask != null) {
            mReadTask.cancel(true);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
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
        // Paired with MobclickAgent.onPause so Umeng analytics can record the time this screen is
        // visible.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private class ReadPhonebookTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            logger.debug("onPreExecute()");
            // onPreExecute runs on the UI thread before doInBackground, so the dialog exists
            // before any result can try to dismiss it.
            mProgressDialog = appInstance.customizeProgressDialog(SelectPhonebookActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.loading));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            logger.debug("doInBackground");
            ContentResolver cr = getContentResolver();
            // A null projection returns every column. A null cursor returns false, so
            // onPostExecute dismisses the dialog but leaves the fragment without contacts.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cur == null) {
                return false;
            }
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // HAS_PHONE_NUMBER is read as text and parsed, for example "1" gives 1 and a
                    // phone query, while "0" skips the contact without a second query.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        // Binds the contact id to the ? placeholder, returning one row per phone
                        // number of that contact, so a contact with two accepted numbers yields
                        // two items with the same name.
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        if (pCur == null) {
                            // stop reading but keep the contacts collected so far
                            break;
                        }
                        while (pCur.moveToNext()) {
                            String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            addContact(name, number);
                        }
                        // Each per-contact cursor is closed before the next contact is read.
                        pCur.close();
                    }
                }
            }
            cur.close();
            // Returns true even when the loop stopped early at a null phone cursor, so the partial
            // list is still shown.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            logger.debug("onPostExecute");
            mProgressDialog.dismiss();
            // The list reaches the fragment only when reading succeeded and the fragment was
            // created.
            if (result.equals(true) && mContactListFragement != null) {
                mContactListFragement.setContacts(numbers);
            }
        }

        @Override
        protected void onCancelled() {
            logger.debug("onCancelled");
            mProgressDialog.dismiss();
        }
    }

    /**
     * Keeps only numbers Utils.isMobilePhoneNumber accepts. Synchronized on the activity because
     * it is called from the task thread. The same name and number arriving twice is stored once,
     * but the same number under two names is stored twice.
     */
    private synchronized void addContact(String name, String number) {
        if (Utils.isMobilePhoneNumber(number)) {
            ContactItem item = new ContactItem();
            item.number = number;
            item.name = name;
            if (!numbers.contains(item)) {
                numbers.add(item);
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see items added later.
     */
    public ArrayList<ContactItem> getContacts() {
        return numbers;
    }

    /**
     * Also built by SendSmsActivity from the name and number extras of a returned result.
     */
    public static class ContactItem {
        public String name;
        public String number;

        /** Equal name and number, so contains finds a number already listed for that name. */
        @Override
        public boolean equals(Object o) {
            return o instanceof ContactItem && TextUtils.equals(name, ((ContactItem) o).name)
                    && TextUtils.equals(number, ((ContactItem) o).number);
        }

        /**
         * Hashes the number alone, which stays consistent with equals because equal items share a
         * number. Null or empty numbers all hash to 0.
         */
        @Override
        public int hashCode() {
            return TextUtils.isEmpty(number) ? 0 : number.hashCode();
        }
    }
}
