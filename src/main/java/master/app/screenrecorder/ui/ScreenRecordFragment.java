/*
 * Lists the app's recorded and edited videos newest first, and switches to an empty-state layout
 * with an ad when there are none. A scan of the two video folders runs on a worker thread. Through
 * orderFile it fills three parallel lists (names, absolute paths, modification times), deleting
 * files that fail videoExists, then posts MSG_LOADED to the main-thread handler, which builds a
 * new ListViewAdapter over those lists. A broadcast with the NOTIFY_VIDEO_PAGE action starts a
 * rescan. The adapter calls back notifyUi when it has nothing to show, and getVideoThumbnail
 * returns cached thumbnails or extracts new ones and writes them as JPEG files.
 */
package master.app.screenrecorder.ui;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarelix.nativesdk.Campaign;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.adapter.ListViewAdapter;
import master.app.screenrecorder.config.AppConfig;
import master.app.screenrecorder.thread.ThreadPool;
import master.app.screenrecorder.utils.ADUtils;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.ImageLruCache;
import master.app.screenrecorder.utils.Logger;
import master.app.screenrecorder.utils.UiUtils;

public class ScreenRecordFragment extends Fragment implements ListViewAdapter.EmptyCallBack {

    private static final String TAG = "ScreenRecordFragment";

    private ListView mListView;
    private ListViewAdapter mAdapter;

    /**
     * Parallel lists: entry i of names, urls and times describes one file, so every insert must
     * use the same index in all three.
     */
    private ArrayList<String> mRecorderNames = new ArrayList<>();
    private ArrayList<String> mUrls = new ArrayList<>();
    private ArrayList<Long> mFileTimes = new ArrayList<>();

    private RelativeLayout mContentView;

    private BroadcastReceiver mReceiver;

    private ProgressBar mLoading;

    /**
     * Full screen width in pixels and 196 dp converted to pixels, set once in onCreate.
     */
    private int mImageWidth;
    private int mImageHeight;

    private FrameLayout mAdContainer;
    private TextView mEmptyText;
    private ImageView mEmptyImage;
    private Campaign mCampaign;
    /**
     * Shared retriever used by getVideoThumbnail; replaced each time the view is created.
     */
    private MediaMetadataRetriever mMetadataRetriever;
    private ImageLruCache mImageLruCache;
    private boolean mIsEmpty;
    private View mView;

    private Handler mHandler;

    private static final int MSG_LOADED = 99;

    /**
     * Scans started and not yet reported by MSG_LOADED; read and written on the main thread only.
     */
    private int mPendingScans;

    public MainActivity.PopupWindowCallback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void initImageMetrics() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(m);
        mImageWidth = m.widthPixels;
        mImageHeight = UiUtils.dipToPx(196);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImageMetrics();
        mImageLruCache = ImageLruCache.getsInstance();
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment rather than its view; each broadcast rescans the folders.
        IntentFilter filter = new IntentFilter(Constants.NOTIFY_VIDEO_PAGE);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                traverseFolder(Constants.RECORD_SCREEN_VIDEO_PATH);
            }
        };
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContentView = (RelativeLayout) inflater.inflate(R.layout.fragment_screen_record, container, false);

        // onCreateView runs again whenever the view is recreated, so the previous retriever is
        // released before a new one is made.
        if (mMetadataRetriever != null) {
            try { mMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
        }
        mMetadataRetriever = new MediaMetadataRetriever();

        initUI();
        // Created here on the main thread, so MSG_LOADED sent from the worker is handled where
        // views may be touched.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOADED:
                        // Only the last of overlapping scans is shown; its lists are complete.
                        if (--mPendingScans > 0) {
                            break;
                        }
                        // Reached once no scans remain pending: the spinner gives way to the list,
                        // rebuilt over the latest lists.
                        mListView.setVisibility(View.VISIBLE);
                        mLoading.setVisibility(View.GONE);
                        initListView();
                        break;
                    default:
                        break;
                }
            }
        };

        // Empty lists mean no scan has produced results yet, so one is started; otherwise a
        // recreated view reuses the earlier results at once and scrolls to the top after a 100 ms
        // delay.
        if(mRecorderNames.size() == 0) {
            traverseFolder(Constants.RECORD_SCREEN_VIDEO_PATH);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            initListView();
            ThreadPool.postOnUiDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(0);
                }
            }, 100);
        }

        // Preloads an ad so showAd can render the stored campaign without a second request.
        loadAd();

        return mContentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    private void initUI() {
        mEmptyImage = (ImageView) mContentView.findViewById(R.id.empty_video);
        mEmptyText = (TextView) mContentView.findViewById(R.id.empty_video_description);
        mListView = (ListView) mContentView.findViewById(R.id.list_view);
        mView = mContentView.findViewById(R.id.screen_shot_empty_video_layout);
        // The empty-state layout starts hidden and the spinner visible until the first MSG_LOADED
        // or notifyUi.
        mView.setVisibility(View.GONE);
        mAdContainer = (FrameLayout) mView.findViewById(R.id.empty_video_ad_container);
        mLoading = (ProgressBar) mContentView.findViewById(R.id.main_loading_progress);
        mLoading.setVisibility(View.VISIBLE);
    }

    private void loadAd() {
        ADUtils.getsInstance(AppApplication.getInstance()).preLoadAD(AppApplication.getInstance(), mAdContainer, new ADUtils.ADListener() {
            @Override
            public void onAdLoaded(RelativeLayout view, Campaign campaign) {
                // Only stored here; nothing is shown until the list turns out empty.
                mCampaign = campaign;
            }

            @Override
            public void onAdLoadFailed(String errorMessage) {
                if(AppConfig.DEBUG) {
                    Logger.e(TAG, "error:" + errorMessage);
                }
            }
        });
    }

    /**
     * Lists are replaced by new ones only when given RECORD_SCREEN_VIDEO_PATH, yet the scan always
     * covers both fixed folders, whatever path is passed.
     */
    public void traverseFolder(final String filePath) {
        // Incremented on the calling thread before the work is posted; each scan's MSG_LOADED
        // decrements it.
        mPendingScans++;
        // Scans run one at a time on the single worker thread, each into new lists, so the lists
        // under the shown adapter are never changed off the main thread.
        ThreadPool.runOnWorker(new Runnable() {
            @Override
            public void run() {
                // Fresh lists are made only for a full rescan; any other path scans into the
                // current lists, where the name check skips files already listed.
                if(filePath.equals(Constants.RECORD_SCREEN_VIDEO_PATH)) {
                    mRecorderNames = new ArrayList<>();
                    mUrls = new ArrayList<>();
                    mFileTimes = new ArrayList<>();
                }
                // Recorded folder first, then edited; because names already listed are skipped, an
                // edited file with the same name as a recorded one is not added.
                orderFile(Constants.RECORD_SCREEN_VIDEO_PATH);
                orderFile(Constants.EDITED_VIDEO_PATH);
                mHandler.sendEmptyMessage(MSG_LOADED);
            }
        });
    }

    // Adds the valid videos of the folder to the lists, kept sorted newest first.
    private void orderFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            File[] files = file.listFiles();
            // An empty or unreadable folder adds nothing, whichever of the two folders it is.
            if (files == null || files.length == 0) {
                if (filePath.equals(Constants.EDITED_VIDEO_PATH)) {
                    return;
                }
            } else {
                for (File s : files) {
                    if (!s.isDirectory()) {
                        String fileName = s.getName();
                        // A name already present is skipped, so scanning into existing lists does
                        // not add it twice.
                        if(mRecorderNames.indexOf(fileName) != -1) {
                            continue;
                        }
                        long f = s.lastModified();
                        // With two or more entries the loop finds the slot: newer than the head
                        // goes first, older than the tail goes last, otherwise between neighbours
                        // i and i+1. Example: times 300, 200, 100 and f = 150; i = 0 matches
                        // nothing, i = 1 finds 200 ≥ 150 ≥ 100 and inserts at index 2, giving 300,
                        // 200, 150, 100.
                        if(mFileTimes.size() > 1){
                            for (int i = 0; i < mFileTimes.size() - 1; i++) {
                                if (f > mFileTimes.get(0)) {
                                    // The slot is chosen before the validity check; an invalid
                                    // file is dropped and the loop still stops.
                                    if(videoExists(s.getAbsolutePath())) {
                                        mFileTimes.add(0, f);
                                        mRecorderNames.add(0, s.getName());
                                        mUrls.add(0, s.getAbsolutePath());
                                    }
                                    break;
                                } else if (f < mFileTimes.get(mFileTimes.size() - 1)) {
                                    if(videoExists(s.getAbsolutePath())) {
                                        mFileTimes.add(f);
                                        mRecorderNames.add(s.getName());
                                        mUrls.add(s.getAbsolutePath());
                                    }
                                    break;
                                } else if (f <= (mFileTimes.get(i)) && f >= (mFileTimes.get(i + 1))) {
                                    if(videoExists(s.getAbsolutePath())) {
                                        mRecorderNames.add(i + 1, s.getName());
                                        mFileTimes.add(i + 1, f);
                                        mUrls.add(i + 1, s.getAbsolutePath());
                                    }
                                    break;
                                }
                            }
                        } else if(mFileTimes.size() == 1) {
                            if(f > mFileTimes.get(0)){
                                if(videoExists(s.getAbsolutePath())) {
                                    mFileTimes.add(0, f);
                                    mRecorderNames.add(0, s.getName());
                                    mUrls.add(0, s.getAbsolutePath());
                                }
                            } else {
                                if(videoExists(s.getAbsolutePath())) {
                                    mFileTimes.add(f);
                                    mRecorderNames.add(s.getName());
                                    mUrls.add(s.getAbsolutePath());
                                }
                            }
                        } else {
                            // The first valid file starts the lists.
                            if(videoExists(s.getAbsolutePath())) {
                                mFileTimes.add(f);
                                mRecorderNames.add(s.getName());
                                mUrls.add(s.getAbsolutePath());
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * A cached campaign is shown at once; otherwise a new request shows the ad when it arrives,
     * and a failure leaves only the empty image and text visible.
     */
    private void showAd(){
        if(mCampaign != null){
            RelativeLayout view = ADUtils.getsInstance(AppApplication.getInstance()).loadedCampaign(mCampaign, mAdContainer, AppApplication.getInstance());
            mAdContainer.setVisibility(View.VISIBLE);
            mAdContainer.removeAllViews();
            mAdContainer.addView(view);
            // The image, text and ad container all rise together by the same offset.
            startUpAnimation(mEmptyImage);
            startUpAnimation(mEmptyText);
            startUpAnimation(mAdContainer);
        } else {
            ADUtils.getsInstance(AppApplication.getInstance()).preLoadAD(AppApplication.getInstance(), mAdContainer, new ADUtils.ADListener() {
                @Override
                public void onAdLoaded(RelativeLayout view, Campaign campaign) {
                    mAdContainer.setVisibility(View.VISIBLE);
                    mAdContainer.removeAllViews();
                    mAdContainer.addView(view);
                    mCampaign = campaign;
                    startUpAnimation(mEmptyImage);
                    startUpAnimation(mEmptyText);
                    startUpAnimation(mAdContainer);
                }

                @Override
                public void onAdLoadFailed(String errorMessage) {
                    if(AppConfig.DEBUG) {
                        Logger.d(TAG, "error:" + errorMessage);
                    }
                }
            });
        }
    }

    private void startUpAnimation(View view) {
        // translationY is animated to an absolute -71 dp, so repeated calls leave the view at the
        // same offset rather than moving it further.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", UiUtils.dipToPx(-71));
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    // A file counts as a video only if it has data and readable dimensions; otherwise it is deleted.
    private boolean videoExists(String filePath){
        File file = new File(filePath);
        boolean flag = false;
        if (file.exists()) {
            MediaMetadataRetriever mmr = null;
            try {
                boolean hasData = file.length() > 0;
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(filePath);
                String w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if(w != null && h != null){
                    // A zero-length file with readable dimensions is rejected but kept on disk;
                    // only missing dimensions or an exception delete it.
                    flag = hasData;
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
            } finally {
                // Each check uses its own retriever, released here whether or not extraction
                // threw, leaving mMetadataRetriever to the thumbnail code.
                if (mmr != null) {
                    try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
                }
            }
        }
        return flag;
    }

    /**
     * Thumbnails are keyed by the file name with its last extension replaced by .jpg, e.g.
     * clip.mp4 becomes clip.jpg; name must contain a dot, or substring throws.
     */
    public Bitmap getVideoThumbnail(String name, int width, int height, int kind) {
        String fileExceptSuffix = name.substring(0, name.lastIndexOf("."));
        String thumbName = fileExceptSuffix + ".jpg";
        Bitmap bitmap = mImageLruCache.getBitmapFromCache(thumbName);
        if (bitmap == null) {
            File file = new File(Constants.RECORD_SCREEN_VIDEO_PATH + name);
            try {
                // Only the recorded folder is looked in; a failure to set the source is ignored.
                mMetadataRetriever.setDataSource(Constants.RECORD_SCREEN_VIDEO_PATH + name);
            } catch (Exception e) {}
            // Takes the first sync frame at or after time 0, scales it to width by height, and
            // recycles the full-size frame.
            bitmap = ThumbnailUtils.extractThumbnail(mMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC), width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            // The JPEG is written and the bitmap cached only when external storage is mounted;
            // otherwise the new bitmap is returned uncached and is extracted again on the next
            // call.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    String str = name.substring(0, name.lastIndexOf("."));
                    File thumbFile = new File(Constants.RECORD_SCREEN_THUMB_PATH + str + ".jpg");
                    if(!thumbFile.exists()) {
                        thumbFile.createNewFile();
                    }
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(thumbFile));
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        // Cached only after compression succeeds, under the same key the lookup
                        // above uses.
                        mImageLruCache.addBitmapToCache(str + ".jpg", bitmap);
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public void initListView() {
        mEmptyImage.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.GONE);
        mAdContainer.setVisibility(View.GONE);
        // The adapter gets the same list objects; a rescan fills new ones and hands them to a new
        // adapter here.
        mAdapter = new ListViewAdapter(getActivity(), mListView, mRecorderNames, mUrls, mFileTimes);
        mAdapter.setmCallback(this);
        mAdapter.notifyDataSetChanged();
        // The host activity, which must be a MainActivity for the cast below, then routes its
        // popup-window events to this new adapter.
        mListView.setAdapter(mAdapter);
        ((MainActivity) getActivity()).mPopupWindowCallback = mAdapter;
    }

    /**
     * Called back through EmptyCallBack once registered with the adapter: swaps the list for the
     * empty-state layout and shows an ad, cached or newly requested.
     */
    @Override
    public void notifyUi() {
        mEmptyImage.setVisibility(View.VISIBLE);
        mEmptyText.setVisibility(View.VISIBLE);
        mIsEmpty = true;
        mView.setVisibility(View.VISIBLE);
        showAd();
        mListView.setVisibility(View.GONE);
    }
}
