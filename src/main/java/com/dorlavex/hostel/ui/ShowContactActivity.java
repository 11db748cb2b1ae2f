/*
 * Shows the signed-in user's profile screen and lets the user edit the name, signature and head
 * photo. onCreate installs the header and action fragments and wires the views. Each onResume
 * sends a role-info request through the connection agent. Replies reach the listener, which is
 * bound in onStart and unbound in onStop, and go to repsonseHandler, which stores the role and
 * refreshes the views through displayUi. A new head photo goes camera or gallery, then crop, and
 * is kept in mCropHeadPhoto. It is stored only after the server accepts a save request sent by
 * saveUserinfo.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ObjectType;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.roles.Role;
import com.solvoria.message.agent.user.GetSelfRoleInfoRequest;
import com.solvoria.message.agent.user.GetSelfRoleInfoResponse;
import com.solvoria.message.agent.user.SaveUserDataRequest;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.Constants;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.RewardsActivity;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.ShowSelfFragment;
import com.dorlavex.hostel.util.ImageUtils;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Observable;

import org.apache.log4j.Logger;

public class ShowContactActivity extends FragmentActivity {

    private final Logger logger = Logger.getLogger(ShowContactActivity.class);
    private FragmentManager mFm;
    private MyBaseApplication appInstance;
    /**
     * Last observer registered on the picture fetcher for a head-photo download, kept so onDestroy
     * can remove it.
     */
    private RemoteResourceManager.PictureFetchObserver mImageObserver;
    /**
     * Loading or saving dialog shown after a request is sent; the response handler or the error
     * callback dismisses it.
     */
    private MyDialog mProgressDialog;
    /**
     * Role being displayed; null until displayUi takes it from the application or a role response
     * replaces it.
     */
    private Role mCurrentUser;
    private TextView mXiaoYaoIdTextView, mNameTextView, mSignatureTextView, mJifen, mCityTextView;
    private IServerAgentMessageListener serverMessageListener;
    private ImageView mHeadPhotoImageView;
    /**
     * Head photo from the cache or a download; the enlarged view uses it only when no cropped
     * photo exists.
     */
    private Bitmap mHeadPhotoBitmap;
    /**
     * Set by ImageUtils.startCamera and used as the crop source for a camera result; after a crop
     * result its file is deleted and the field cleared.
     */
    private Uri mImageCaptureUri;
    private Bitmap mCropHeadPhoto;
    private ActivityLogoutReceiver mLoggedOutReceiver;
    private EditText mNameEditText, mSignatureEditText;
    /**
     * Edit-mode flag, false at start so name and signature show as read-only text.
     */
    private boolean mPersonalInfoChangeable = false;
    private View mChangeHeadPhotoLayout;

    /**
     * Just for launching the activity
     * 
     * @param context
     */

    public static void selfStartWithIntent(Context context) {
        final Intent intent = new Intent(context, ShowContactActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        // Window features must be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.show_contact_layout);
        appInstance = (MyBaseApplication) this.getApplication();
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        mLoggedOutReceiver = (new ActivityLogoutReceiver(ShowContactActivity.this)).register();
        mFm = getSupportFragmentManager();
        // Only created here; onStart binds it and onStop unbinds it.
        serverMessageListener = new IServerAgentMessageListener(this) {

            @Override
            public void serviceConnected(boolean connected) {
            }

            @Override
            public void MessageHandler(MessageBase message) {
                repsonseHandler(message);
            }

            @Override
            public void errorMessageHandler(Message msg) {
                // A transport error only dismisses the dialog; the user gets no message.
                if (mProgressDialog != null) mProgressDialog.dismiss();
            }
        };
        // Both fragments are swapped in without the back stack, so Back leaves the activity rather
        // than undoing a swap.
        updateHeaderFragmentName();
        updateActionFragment();
        this.initUi();

        // Runs after the views exist; they stay empty until displayUi runs from a role response.
        if (!appInstance.isUserSignedIn()) {
            Utils.signIn(this);
        }
    }

    private void updateActionFragment() {
        logger.debug("updateActionFragment ");
        Fragment mShowSelfFragment = ShowSelfFragment.newInstance();
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.action_fragment, mShowSelfFragment);
        ft.commit();
    }

    private void updateHeaderFragmentName() {
        logger.debug("updateHeaderFragmentName ");
        HeaderFragment mHeaderFragment = HeaderFragment.newInstance(getResources().getString(R.string.user_detail_info));
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.header_fragment, mHeaderFragment);
        ft.commit();
    }

    private void initUi() {
        logger.debug("initUi");
        mChangeHeadPhotoLayout = findViewById(R.id.change_layout);
        mChangeHeadPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The change layout is visible only in edit mode, so this picker is reachable only
                // while editing.
                AlertDialog.Builder builder = new AlertDialog.Builder(ShowContactActivity.this);
                builder.setTitle(R.string.set_head_photo);
                // add a list
                builder.setItems(R.array.select_pictures, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The item index follows the order of R.array.select_pictures; any index
                        // other than 0 or 1 does nothing.
                        switch (item) {
                            case 0: // camera
                                // The camera result's intent is not read, so this URI is the only
                                // way onActivityResult finds the picture.
                                mImageCaptureUri = ImageUtils.startCamera(ShowContactActivity.this);
                                break;
                            case 1: // gallery
                                ImageUtils.startGallery(ShowContactActivity.this);
                                break;
                            default:
                                break;
                        }

                    }
                });

                builder.setNegativeButton(R.string.btn_cancel, null);
                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        mHeadPhotoImageView = (ImageView) findViewById(R.id.head_photo);
        mHeadPhotoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A freshly cropped photo wins over the loaded one even before it has been saved.
                if (mCropHeadPhoto != null)
                    ImageUtils.showBigHeadPhoto(ShowContactActivity.this, mCropHeadPhoto, R.drawable.default_user_img);
                else
                    ImageUtils.showBigHeadPhoto(ShowContactActivity.this, mHeadPhotoBitmap, R.drawable.default_user_img);

            }
        });
        mNameEditText = (EditText) findViewById(R.id.name_et);
        mNameTextView = (TextView) findViewById(R.id.name_tv);
        mXiaoYaoIdTextView = (TextView) findViewById(R.id.xiaoyao_id);
        mSignatureEditText = (EditText) findViewById(R.id.signature_et);
        mSignatureTextView = (TextView) findViewById(R.id.signature_tv);
        mJifen = (TextView) findViewById(R.id.jifen);
        findViewById(R.id.jifen_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RewardsActivity.selfStartWithIntent(ShowContactActivity.this);
            }
        });
        mCityTextView = (TextView) findViewById(R.id.city);

    }

    @Override
    protected void onActivityResult(final int inRequestCode, final int inResultCode, final Intent inReturnedIntent) {
        logger.debug("onActivityResult " + inResultCode + " " + inRequestCode);
        // Cancelled or failed results are dropped; a cancelled camera shot leaves mImageCaptureUri
        // set until a later crop result clears it.
        if (inResultCode != RESULT_OK)
            return;
        switch (inRequestCode) {
            case Constants.REQUEST_CODE_PICK_FROM_GALLERY: // picked from gallery
                // Gallery and camera both lead to a crop, whose result comes back as
                // REQUEST_CODE_CROP_IMAGE.
                ImageUtils.cropImage(this, inReturnedIntent.getData());
                break;
            case Constants.REQUEST_CODE_PICK_FROM_CAMERA: // taken with camera
                ImageUtils.cropImage(this, mImageCaptureUri);
                break;
            case Constants.REQUEST_CODE_CROP_IMAGE: // cropped
                // The cropped bitmap comes in the "data" extra; it is shown at once but stored
                // only after a successful save response.
                Bundle extras = inReturnedIntent.getExtras();

                if (extras != null) {
                    mCropHeadPhoto = extras.getParcelable("data");

                    mHeadPhotoImageView.setImageBitmap(mCropHeadPhoto);
                    mHeadPhotoImageView.setScaleType(ScaleType.FIT_XY);
                }

                // delete the temp file
                if (mImageCaptureUri != null) {
                    File f = new File(mImageCaptureUri.getPath());
                    if (f.exists()) {
                        f.delete();
                    }
                    mImageCaptureUri = null;
                }
                break;
        }
    }

    private void displayUi() {
        logger.debug("displayUi");
        // Falls back to the application's current role; when not signed in it returns and leaves
        // every view unchanged.
        if (mCurrentUser == null) {
            if (!appInstance.isUserSignedIn()) {
                return;
            } else {
                mCurrentUser = appInstance.getCurrentRole();
            }
        }
        setHeadPhoto();
        // In edit mode the name and signature fields are left as typed, so a refresh neither drops
        // the user out of edit mode nor overwrites unsaved edits.
        if (!mPersonalInfoChangeable) {
            // Edit texts and text views get the same server values, so the copy done by
            // setPersonalInfoChangeable(false) changes nothing.
            mNameEditText.setText(mCurrentUser.getUser().getPersonName());
            mNameTextView.setText(mCurrentUser.getUser().getPersonName());
            mSignatureEditText.setText(mCurrentUser.getUser().getIndividualMessage());
            mSignatureTextView.setText(mCurrentUser.getUser().getIndividualMessage());
            setPersonalInfoChangeable(mPersonalInfoChangeable);
        }
        // ID, points and city are rewritten even in edit mode, since they cannot be edited here.
        mXiaoYaoIdTextView.setText(String.valueOf(mCurrentUser.getUserId()));
        mJifen.setText(String.valueOf(appInstance.getPoints(this)));
        mCityTextView.setText(mCurrentUser.getCurrentCity());

    }

    private void setHeadPhoto() {
        logger.debug("setHeadPhoto");
        // Placeholder first, so a cache miss or a failed download leaves the default image.
        mHeadPhotoImageView.setImageResource(R.drawable.default_user_img);
        try {
            // A null result keeps the placeholder; only an exception starts the download path
            // below.
            mHeadPhotoBitmap = appInstance.getPictureFetcher().fetchCachedHeadPhoto(ObjectType.E_Role, mCurrentUser.getUserId());
            if (mHeadPhotoBitmap != null) {
                mHeadPhotoImageView.setImageBitmap(mHeadPhotoBitmap);
                mHeadPhotoImageView.setScaleType(ScaleType.FIT_XY);
            }
        } catch (Exception e) {
            // Built with the user's ID; on completion it decodes the downloaded file on the UI
            // thread, because the callback may come from another thread.
            RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(mCurrentUser.getUserId()) {
                @Override
                public void fetchCompleted(Observable o, final FetchResult result) {
                    logger.debug("fetchCompleted " + result.getId());
                    // Deregisters on its first callback, whether the fetch succeeded or not.
                    o.deleteObserver(this);

                    if (result.isSuccess()) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // If the file cannot be decoded, the bitmap stays null and the
                                // placeholder remains.
                                mHeadPhotoBitmap = ImageUtils.bitmapFromFile(result.getDestFilePath());
                                if (mHeadPhotoBitmap != null) {
                                    mHeadPhotoImageView.setImageBitmap(mHeadPhotoBitmap);
                                    mHeadPhotoImageView.setScaleType(ScaleType.FIT_XY);
                                }

                            }
                        });

                    }
                }
            };

            // Registered before the fetch starts so an early completion is not missed.
            appInstance.getPictureFetcher().addObserver(observer);
            mImageObserver = observer;
            // A false return means no request went out, so the observer is removed at once.
            if (!appInstance.getPictureFetcher().fetch(ObjectType.E_Role, mCurrentUser.getUserId())) {
                logger.debug("send fetch request failed.");
                appInstance.getPictureFetcher().deleteObserver(observer);
            }
        }

    }

    private void repsonseHandler(MessageBase msg) {
        logger.debug("repsonseHandler");
        // Any response ends the loading or saving dialog before it is handled.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        // Every message passed here is treated as a ResponseBase; the cast throws otherwise.
        ResponseBase response = (ResponseBase) msg;
        // A nonzero result shows the server's indication in a non-cancelable dialog, and the
        // message code is not examined.
        if (response.getResult() != 0) {
            (new AlertDialog.Builder(this)).setTitle(R.string.error).setCancelable(false).setMessage(response.getIndication())
                    .setPositiveButton(R.string.btn_ok, null).create().show();
        } else {
            switch (response.getMessageCode()) {
                case MessageCode.SAVE_USER_DATA_RESPONSE: // save user data response
                    // The cropped photo is stored only once the server has accepted the user data;
                    // without a new crop this does nothing.
                    saveHeadPhoto();
                    break;
                case MessageCode.GET_ROLE_INFO_RESPONSE: // get self role info response
                    logger.debug("GetSelfRoleInfoResponse received!");
                    processRoleResponse((GetSelfRoleInfoResponse) response);
                    break;
                default:
                    break;
            }
        }

    }

    private void processRoleResponse(GetSelfRoleInfoResponse response) {
        Role role = response.getRole();
        // A null role is ignored, so the screen keeps the previous values.
        if (role != null) {
            mCurrentUser = role;
            // The role is persisted before the refresh, and mCurrentUser now points at the new
            // object.
            appInstance.saveRoleInBackground(mCurrentUser);
            displayUi();
        }
    }

    private void saveHeadPhoto() {
        logger.debug("saveHeadPhoto ");
        if (mCropHeadPhoto != null)
            appInstance.getPictureSaver().storeHeadPhoto(ObjectType.E_Role, mCurrentUser.getUserId(), mCropHeadPhoto);
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");
        // Matches the registration in onCreate.
        mLoggedOutReceiver.unregister();
        // Removes a head-photo observer that may still be waiting on a download.
        if (mImageObserver != null) {
            appInstance.getPictureFetcher().deleteObserver(mImageObserver);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.debug("onStart");
        // Paired with doUnbindServerAgent in onStop.
        ConnectionAgent.getInstance().doBindServerAgent(serverMessageListener);
    }

    @Override
    protected void onStop() {
        logger.debug("onStop");
        ConnectionAgent.getInstance().doUnbindServerAgent(serverMessageListener);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("onResume");
        // Runs on every resume, so coming back from RewardsActivity refreshes the points as well.
        sendGetSelfInfoRequest();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        logger.debug("onPause");
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void sendGetSelfInfoRequest() {
        logger.debug("sendGetSelfInfoRequest()");
        try {
            GetSelfRoleInfoRequest getRoleRequest = new GetSelfRoleInfoRequest();
            getRoleRequest.setEager(true);
            // The dialog appears only when the send succeeded; a thrown exception is logged and no
            // dialog is shown.
            boolean ret = ConnectionAgent.getInstance().sendMessage(getRoleRequest);
            if (ret) {
                mProgressDialog = appInstance.customizeProgressDialog(ShowContactActivity.this);
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.show();
            }
        } catch (Exception ec) {
            logger.error("@ERROR#Caught Exception to get user detail info.", ec);
        }
    }

    public boolean saveUserinfo() {
        boolean ret = false;
        logger.debug("saveUserinfo ");
        // An empty name shows a toast and returns false with nothing changed; a name of only
        // spaces passes, since isEmpty checks length only.
        if (TextUtils.isEmpty(mNameEditText.getText().toString())) {
            Toast.makeText(this, R.string.name_field_mandatory, Toast.LENGTH_SHORT).show();
        } else {
            // The application's role object is changed before the server replies, and its version
            // rises by one, for example 3 to 4.
            appInstance.getCurrentRole().getUser().setPersonName(mNameEditText.getText().toString());
            appInstance.getCurrentRole().getUser().setIndividualMessage(mSignatureEditText.getText().toString());
            appInstance.getCurrentRole().setVersion(appInstance.getCurrentRole().getVersion() + 1);
            // Stored locally before the request is sent, so local data keeps the edit even if the
            // send fails.
            appInstance.saveRoleInBackground(appInstance.getCurrentRole());
            SaveUserDataRequest saveRequest = new SaveUserDataRequest();
            saveRequest.setUser(appInstance.getCurrentRole().getUser());
            // Returns true only when the save request was handed to the connection agent.
            ret = ConnectionAgent.getInstance().sendMessage(saveRequest);
            if (ret) {
                mProgressDialog = appInstance.customizeProgressDialog(ShowContactActivity.this);
                mProgressDialog.setMessage(getResources().getString(R.string.saving));
                mProgressDialog.show();
            }
        }
        return ret;
    }

    private void setPersonalInfoChangeable(boolean editable) {
        logger.debug("switchEditTextEditable " + editable);
        // Entering edit mode seeds the edit texts from the displayed text.
        if (editable) {
            mNameEditText.setVisibility(View.VISIBLE);
            mNameTextView.setVisibility(View.GONE);
            mNameEditText.setText(mNameTextView.getText());
            mSignatureEditText.setVisibility(View.VISIBLE);
            mSignatureTextView.setVisibility(View.GONE);
            mSignatureEditText.setText(mSignatureTextView.getText());

            mChangeHeadPhotoLayout.setVisibility(View.VISIBLE);

        } else {
            // Leaving edit mode copies the typed values into the text views, so unsaved edits stay
            // visible.
            mNameEditText.setVisibility(View.GONE);
            mNameTextView.setVisibility(View.VISIBLE);
            mNameTextView.setText(mNameEditText.getText());
            mSignatureEditText.setVisibility(View.GONE);
            mSignatureTextView.setVisibility(View.VISIBLE);
            mSignatureTextView.setText(mSignatureEditText.getText());

            mChangeHeadPhotoLayout.setVisibility(View.GONE);

        }
    }

    /**
     * The flag is stored first, so a later displayUi leaves the fields alone while editing.
     */
    public synchronized void setPersonalInfoEditableState(boolean editable) {
        mPersonalInfoChangeable = editable;
        setPersonalInfoChangeable(mPersonalInfoChangeable);
    }

}
