/*
 * Draws a screen's title bar: a title, an optional back button, a container a screen can fill with
 * its own view, and an offline banner. Two receiver subclasses created in onActivityCreated set
 * the network and server flags and call updateOffline, which hides the banner or picks its text.
 * onResume first reads the current state from ConnectivityManager and ConnectionAgent and then
 * registers both receivers, while onPause unregisters them, so the flags follow events only while
 * the fragment is resumed. Tapping the banner opens a dialog: a radio hint when the network is
 * down, otherwise an offer to log on again that calls logout.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ConnectivityReceiver;
import com.dorlavex.hostel.service.ServerConnectionStateReceiver;

import org.apache.log4j.Logger;

public class HeaderFragment extends Fragment {
    private final Logger logger = Logger.getLogger(HeaderFragment.class);

    /**
     * Argument keys written by the private newInstance factory and read back in onCreateView.
     */
    private static final String ARGUMENTS_KEY_TITLE_BAR_NAME = "title_bar_name";
    private static final String ARGUMENTS_KEY_SHOW_BACK_IMAGE = "back_image";

    private String mNameString;
    private TextView mTitleBarName;
    private View mOfflineLayout;

    /**
     * Kept only when no arguments are set; both public factories always set the flag explicitly.
     */
    private boolean mShowBackImageFlag = true;
    private RelativeLayout mContainerView;
    private TextView mBackView;

    private ServerConnectionStateReceiver mServerConnectionReceiver;
    private ConnectivityReceiver connectionDetector;
    private MyBaseApplication appInstance;

    /**
     * Both flags start true so the banner stays hidden until onResume reads the real state.
     */
    private boolean bServerConnected = true;
    private boolean bNetworkConnected = true;
    private TextView mOfflineTV;

    public static HeaderFragment newInstance(String name) {
        return newInstance(name, true);
    }

    public static HeaderFragment newInstance4Homepage(String name) {
        return newInstance(name, false);
    }

    /**
     * Both public factories funnel here, differing only in whether the back button is shown.
     */
    private static HeaderFragment newInstance(String name, boolean showBackImage) {
        HeaderFragment f = new HeaderFragment();

        Bundle args = new Bundle();
        args.putString(ARGUMENTS_KEY_TITLE_BAR_NAME, name);
        args.putBoolean(ARGUMENTS_KEY_SHOW_BACK_IMAGE, showBackImage);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The receivers are built after onCreateView has found the banner views that updateOffline
        // touches, and they are only registered in onResume.
        mServerConnectionReceiver = new ServerConnectionStateReceiver(getActivity()) {
            @Override
            public void connected() {
                logger.debug("Server connected!");
                bServerConnected = true;
                updateOffline();
            }

            @Override
            public void disconnected() {
                logger.debug("Server disconnected!");
                bServerConnected = false;
                updateOffline();
            }
        };

        connectionDetector = new ConnectivityReceiver(getActivity()) {

            @Override
            public void connected() {
                logger.debug("Network connected!");
                bNetworkConnected = true;
                updateOffline();
            }

            @Override
            public void disconnected() {
                logger.debug("Network disconnected!");
                bNetworkConnected = false;
                updateOffline();
            }
        };

        appInstance = (MyBaseApplication) getActivity().getApplication();
    }

    private void updateOffline() {
        logger.debug("updateOffline (network connection:" + bNetworkConnected + ", server connection:" + bServerConnected);
        // A dead network outranks a lost server: with both flags false the banner shows
        // connection_not_connected, and it is hidden only when both flags are true.
        if (!bNetworkConnected) {
            mOfflineLayout.setVisibility(View.VISIBLE);
            mOfflineTV.setText(R.string.connection_not_connected);
        } else {
            if (bServerConnected) {
                mOfflineLayout.setVisibility(View.GONE);
            } else {
                mOfflineLayout.setVisibility(View.VISIBLE);
                mOfflineTV.setText(R.string.connection_server_lost);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.header_fragment_layout, container, false);

        // Arguments override any name set earlier through updateName before the view existed.
        if (getArguments() != null) {
            mNameString = getArguments().getString(ARGUMENTS_KEY_TITLE_BAR_NAME);
            mShowBackImageFlag = getArguments().getBoolean(ARGUMENTS_KEY_SHOW_BACK_IMAGE);
        }

        mTitleBarName = (TextView) view.findViewById(R.id.title_bar_textview);
        mTitleBarName.setText(mNameString);
        mTitleBarName.getPaint().setFakeBoldText(true);
        mTitleBarName.setVisibility(View.VISIBLE);
        mTitleBarName.setSelected(true);
        mOfflineLayout = view.findViewById(R.id.offline_layout);
        mOfflineTV = (TextView) view.findViewById(R.id.offline_textview);
        // Hidden until the first updateOffline call in onResume decides.
        mOfflineLayout.setVisibility(View.GONE);
        mOfflineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The flag is read at tap time, so the dialog matches the banner text currently
                // shown.
                if (!bNetworkConnected) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.connection_wifi_radio);
                    builder.setNegativeButton(R.string.btn_cancel, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.re_logon);
                    builder.setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MyBaseApplication appInstance = (MyBaseApplication) getActivity().getApplication();
                                    appInstance.logout();
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        mBackView = (TextView) view.findViewById(R.id.back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().finish();
            }
        });

        mContainerView = (RelativeLayout) view.findViewById(R.id.container);
        // The container stays hidden until appendView gives it content.
        mContainerView.setVisibility(View.GONE);

        if (!mShowBackImageFlag) {
            mBackView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume");

        // A network still connecting counts as connected, and no active network at all counts as
        // disconnected.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            bNetworkConnected = true;
        } else {
            bNetworkConnected = false;
        }

        // State is read directly here because neither flag was updated while the receivers were
        // unregistered during the pause.
        bServerConnected = ConnectionAgent.isServerConnected();

        updateOffline();
        // Registration follows the initial update, so any later broadcast overwrites the values
        // read here.
        connectionDetector.register();
        mServerConnectionReceiver.register();
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        connectionDetector.unregister();
        mServerConnectionReceiver.unregister();
        super.onPause();
    }

    /**
     * Replaces whatever the container held with v and shows it. The click listener goes on the
     * container, not on v, and the container exists only after onCreateView.
     */
    public void appendView(View.OnClickListener listener, View v) {
        mContainerView.removeAllViews();

        mContainerView.addView(v);
        mContainerView.setVisibility(View.VISIBLE);
        mContainerView.setOnClickListener(listener);
    }

    /**
     * Only hides the container; its child stays until the next appendView removes it.
     */
    public void removeView() {
        mContainerView.setVisibility(View.GONE);
    }

    /**
     * Before the view exists only the field changes, and onCreateView then takes the name from the
     * arguments whenever they are present.
     */
    public void updateName(String name) {
        mNameString = name;

        if (mTitleBarName != null) {
            mTitleBarName.setText(mNameString);
        }
    }
}
