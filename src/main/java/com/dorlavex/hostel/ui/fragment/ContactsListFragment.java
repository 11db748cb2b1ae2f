/*
 * Lets the user pick one contact from the list that the host SelectPhonebookActivity supplies
 * through getContacts. onCreateView inflates the layout, then onActivityCreated takes the host and
 * application and runs initUi, which builds the adapter, wires the list and loads the contacts. A
 * tap returns the chosen name and number to the caller as a RESULT_OK result and finishes the
 * host.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.SelectPhonebookActivity;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ContactsListFragment extends ListFragment {
    private final Logger logger = Logger.getLogger(ContactsListFragment.class);

    private MyBaseApplication appInstance;

    private View mView;
    private ListView mPhonebookContactsListView;
    private ContactsListAdapter mPhonebookContactsListAdapter;
    private SelectPhonebookActivity mActivity;

    public static ContactsListFragment newInstance() {
        ContactsListFragment f = new ContactsListFragment();
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.debug("onActivityCreated");

        // The instance survives configuration changes while onActivityCreated still runs for each
        // new host, so mActivity and the adapter are rebuilt against the current activity.
        setRetainInstance(true);

        // The host must be a SelectPhonebookActivity; any other activity fails this cast.
        mActivity = (SelectPhonebookActivity) getActivity();
        appInstance = (MyBaseApplication) mActivity.getApplication();

        initUi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        mView = inflater.inflate(R.layout.send_sms_fragment_layout, container, false);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.debug("onStart");
    }

    @Override
    public void onStop() {
        logger.debug("onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume");
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
    }

    private void initUi() {
        logger.debug("initUi");

        mPhonebookContactsListAdapter = new ContactsListAdapter(mActivity);
        mPhonebookContactsListView = getListView();
        mPhonebookContactsListView.setAdapter(mPhonebookContactsListAdapter);
        mPhonebookContactsListView.setSmoothScrollbarEnabled(true);
        mPhonebookContactsListView.setDividerHeight(1);
        mPhonebookContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter, so the position maps into its sorted copy,
                // not into the order getContacts returned.
                SelectPhonebookActivity.ContactItem item = (SelectPhonebookActivity.ContactItem) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                // The caller reads the chosen contact back under these two extra keys.
                intent.putExtra("phonebook_name", item.name);
                intent.putExtra("phonebook_number", item.number);
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            }
        });

        setContacts(mActivity.getContacts());
    }

    /**
     * Replaces the shown contacts. The adapter only exists once initUi has run, so this must not
     * be called before onActivityCreated.
     */
    public void setContacts(ArrayList<SelectPhonebookActivity.ContactItem> numbers) {
        mPhonebookContactsListAdapter.setDataSource(numbers);
    }
}
