/*
 * Shows a list of pictures one at a time, with a "current of total" counter, and moves through the
 * list by horizontal fling gestures. Callers start it through selfStartWithIntent, which packs the
 * URL list, an id and an ObjectType ordinal into the intent that onCreate unpacks. Each onResume
 * and each fling calls updatePicture. With an id of zero or less, the URL is read as a local file
 * path. With a positive id, the image comes from the application's picture fetcher; if the cached
 * read throws, an observer is registered for an asynchronous fetch. Observers gathered in
 * mFetchObservers are detached in onDestroy.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.solvoria.common.ObjectType;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.util.ImageUtils;

import java.util.ArrayList;
import java.util.Observable;

import org.apache.log4j.Logger;

public class ShowPicturesActivity extends Activity implements
        OnGestureListener {
    private final Logger logger = Logger
            .getLogger(ShowPicturesActivity.class);
    private static final String EXTRA_URLS = "url";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_TYPE = "typ";
    private MyBaseApplication appInstance;
    /**
     * Set once in onCreate from the intent; next, last and updatePicture all treat null or empty
     * as having nothing to show.
     */
    private ArrayList<String> mUrlLists;
    private long mXiaoYaoId;
    /**
     * Rebuilt from an ordinal, so sender and receiver must agree on the enum's constant order.
     */
    private ObjectType mXiaoYaoType;
    private GestureDetector mGestureDetector;
    /**
     * The bitmap currently shown; onFling recycles it before the next picture is loaded.
     */
    private Bitmap mBitmap;
    private TextView mProgressTV;
    private ImageView mPictureIV;
    /**
     * Zero-based position in mUrlLists; the counter text shows currentIndex + 1.
     */
    private int currentIndex = 0;
    private MyDialog mProgressDialog;
    private ActivityLogoutReceiver mLoggedOutReceiver;
    /**
     * Every observer registered for an asynchronous fetch, kept so onDestroy can detach any still
     * attached to the fetcher.
     */
    private final ArrayList<RemoteResourceManager.PictureFetchObserver> mFetchObservers = new ArrayList<RemoteResourceManager.PictureFetchObserver>();

    /**
     * Returns without starting anything when urls is null or empty, so the activity is only
     * launched with at least one picture.
     */
    public static void selfStartWithIntent(Context context, ObjectType type,
            long xiaoyaoId, ArrayList<String> urls) {
        if (urls == null || urls.size() == 0) {
            return;
        }
        Intent intent = new Intent(context, ShowPicturesActivity.class);
        intent.putStringArrayListExtra(EXTRA_URLS, urls);
        intent.putExtra(EXTRA_ID, xiaoyaoId);
        intent.putExtra(EXTRA_TYPE, type.ordinal());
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

        setContentView(R.layout.show_pictures_activity_layout);

        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();

        appInstance = (MyBaseApplication) getApplication();

        mGestureDetector = new GestureDetector(this);

        mUrlLists = getIntent().getExtras().getStringArrayList(EXTRA_URLS);
        mXiaoYaoId = getIntent().getExtras().getLong(EXTRA_ID);
        mXiaoYaoType = ObjectType.values()[getIntent().getExtras().getInt(
                EXTRA_TYPE)];

        mProgressTV = (TextView) findViewById(R.id.progress);
        mPictureIV = (ImageView) findViewById(R.id.picture);

        // Starts the counter at "1 of n", matching currentIndex 0; with no URLs it shows "0 of 0".
        if (mUrlLists != null && mUrlLists.size() > 0) {
            mProgressTV.setText(getResources().getString(R.string.progress,
                    (0 + 1), mUrlLists.size()));
        } else {
            mProgressTV.setText(getResources().getString(R.string.progress, 0,
                    0));
        }

        // When fetching is disabled, only a notice is shown; OK opens ConfigurationActivity,
        // Cancel just closes the dialog.
        if (!appInstance.pictureFetchEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.info);
            builder.setIcon(R.drawable.app_logo_small);
            builder.setMessage(R.string.picture_fetch_disable_under_gprs);
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConfigurationActivity
                                    .selfStartWithIntent(ShowPicturesActivity.this);
                        }
                    });
            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        }
    }

    /**
     * Advances one position and wraps to the start, e.g. with 3 URLs index 2 becomes 3 % 3 = 0; it
     * only updates the counter, and the caller loads the picture.
     */
    private void next() {
        if (mUrlLists == null || mUrlLists.size() == 0)
            return;
        currentIndex += 1;
        currentIndex %= mUrlLists.size();
        mProgressTV.setText(getResources().getString(R.string.progress,
                (currentIndex + 1), mUrlLists.size()));
    }

    private void last() {
        if (mUrlLists == null || mUrlLists.size() == 0)
            return;
        // Adding the size before subtracting keeps the value non-negative, e.g. with 3 URLs index
        // 0 becomes (3 + 0 - 1) % 3 = 2.
        currentIndex = (mUrlLists.size() + currentIndex - 1)
                % mUrlLists.size();
        mProgressTV.setText(getResources().getString(R.string.progress,
                (currentIndex + 1), mUrlLists.size()));
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");

        // Detaching the observers means fetches still pending cannot call back into a destroyed
        // activity.
        mLoggedOutReceiver.unregister();
        for (RemoteResourceManager.PictureFetchObserver fetchObserver : mFetchObservers) {
            appInstance.getPictureFetcher().deleteObserver(fetchObserver);
        }
        mFetchObservers.clear();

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

        // Loads the picture at currentIndex every time the activity returns to the foreground, not
        // just on first creation.
        updatePicture();
    }

    @Override
    protected void onPause() {
        logger.debug("onPause");

        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Every touch goes to the gesture detector, which calls back into onFling and the other
        // listener methods below.
        return this.mGestureDetector.onTouchEvent(me);
    }

    private void updatePicture() {
        logger.debug("updatePicture " + currentIndex);
        if (mUrlLists == null || mUrlLists.size() == 0
                || currentIndex >= mUrlLists.size()) {
            logger.error("error input.");
            return;
        }
        // The waiting placeholder stays visible if the URL is empty or the image cannot be loaded.
        mPictureIV.setImageResource(R.drawable.waiting);

        final String picUrl = mUrlLists.get(currentIndex);
        if (TextUtils.isEmpty(picUrl)) {
            return;
        }

        // A non-positive id marks picUrl as a local file path; a null result from the file leaves
        // the placeholder in place.
        if (mXiaoYaoId <= 0) {
            logger.debug("show pictures on SD card " + picUrl);
            mBitmap = ImageUtils.bitmapFromFile(picUrl);
            if (mBitmap != null) {
                mPictureIV.setImageBitmap(mBitmap);
            }
        } else {
            // download from remote
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = appInstance
                    .customizeProgressDialog(ShowPicturesActivity.this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();
            try {
                // When the cached read returns, the image is set right away, and FIT_XY is applied
                // only to a non-null bitmap.
                mBitmap = appInstance.getPictureFetcher().fetchCachedHeadPhoto(
                        mXiaoYaoType, mXiaoYaoId, picUrl);
                mPictureIV.setImageBitmap(mBitmap);
                if (mBitmap != null) {
                    mPictureIV.setScaleType(ScaleType.FIT_XY);
                }
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Reached when the cached read throws: the observer waits for fetchUrl to finish
                // and then reads the cache again.
                RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(
                        mXiaoYaoId, picUrl) {
                    @Override
                    public void fetchCompleted(Observable o, FetchResult result) {
                        logger.debug("fetchCompleted " + result.getId() + ","
                                + result.isSuccess());
                        // The observer removes itself so it reacts to only one completion.
                        o.deleteObserver(this);
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        if (result.isSuccess()) {
                            // Posts the view update through runOnUiThread so the ImageView is
                            // touched on the UI thread, whichever thread delivers the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mBitmap = appInstance
                                                .getPictureFetcher()
                                                .fetchCachedHeadPhoto(
                                                        mXiaoYaoType,
                                                        mXiaoYaoId, picUrl);
                                    } catch (Exception e) {
                                        mBitmap = null;
                                    }
                                    if (mBitmap != null) {
                                        mPictureIV.setImageBitmap(mBitmap);
                                        mPictureIV.setScaleType(ScaleType.FIT_XY);
                                    }
                                }
                            });
                        }
                    }
                };

                mFetchObservers.add(observer);
                appInstance.getPictureFetcher().addObserver(observer);

                // A false return means no fetch was started, so the observer is detached at once
                // and the dialog closed instead of waiting.
                if (!appInstance.getPictureFetcher().fetchUrl(mXiaoYaoType,
                        mXiaoYaoId, picUrl)) {
                    appInstance.getPictureFetcher().deleteObserver(observer);
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        logger.debug("onFling");

        // With a single picture a fling changes nothing; otherwise the finger moving right, end x
        // greater than start x, goes back and moving left goes forward.
        if (mUrlLists.size() != 1) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            if (e2.getX() > e1.getX()) {
                last();
            } else {
                next();
            }
            updatePicture();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
}
