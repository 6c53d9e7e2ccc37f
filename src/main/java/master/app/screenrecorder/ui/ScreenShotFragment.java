/*
 * Lists the screenshot folder on a worker thread and shows its pictures in a list grouped by date
 * mark. traverseFolder fills fresh name and date-mark lists, renders each new name's thumbnail
 * into the shared LRU cache and the thumbnail folder, then posts MSG_LOADED to the main-thread
 * handler. The handler builds the adapter over those lists, but only once every scan started has
 * reported back. A broadcast with the NOTIFY_PHOTO_PAGE action starts a rescan. notifyFragment and
 * the returned-view path remove names in place, then synchronizeData drops date marks left without
 * pictures.
 */
package master.app.screenrecorder.ui;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import master.app.screenrecorder.R;
import master.app.screenrecorder.adapter.ScreenShotListViewAdapter;
import master.app.screenrecorder.thread.ThreadPool;
import master.app.screenrecorder.utils.BitmapUtils;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.FileUtils;
import master.app.screenrecorder.utils.ImageLruCache;
import master.app.screenrecorder.utils.Logger;
import master.app.screenrecorder.utils.UiUtils;

/**
 * 载入截屏文件夹的图片并在界面展示出来，图片太多时采用缓存技术
 */

public class ScreenShotFragment extends Fragment implements ScreenShotListViewAdapter.EmptyCallback , MainActivity.CallBack {

    private static final String TAG = "ScreenShotFragment";
    private View mView;
    /**
     * Rebuilt over the current lists each time the list is shown or changed, so it never outlives
     * a swap of mPictureNames or mTimes.
     */
    public ScreenShotListViewAdapter mAdapter;
    /**
     * Picture file names, with the last one listed by the scan at index 0; shared by reference
     * with the adapter.
     */
    private ArrayList<String> mPictureNames = new ArrayList<String>();
    /**
     * Distinct date marks kept in descending order of their digits, which the adapter receives
     * alongside the names.
     */
    private ArrayList<String> mTimes = new ArrayList<String>();
    private ListView mListView;
    /**
     * Set in onCreateView and unregistered in onDestroy, so onCreateView must run before the
     * fragment is destroyed.
     */
    private BroadcastReceiver mReceiver;
    private TextView mEmptyText;
    private ImageView mEmptyImage;
    private FrameLayout mAdContainer;
    private RelativeLayout mContentView;
    private ProgressBar mLoading;
    private Handler mHandler;
    private static final int MSG_LOADED = 100;
    /**
     * Scans started and not yet reported by MSG_LOADED; read and written on the main thread only.
     */
    private int mPendingScans;
    /**
     * Process-wide cache keyed by file name; a name already cached skips decoding and the PNG
     * write.
     */
    private ImageLruCache mImageLruCache;
    /**
     * Thumbnail side in pixels, set by initImageDisplay before any scan reads mImageHeight.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * Creates the thumbnail folder up front so the PNG writes in getShotThumbnail have a parent
     * directory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(Constants.SHOT_PICTURE_THUMB_PATH);
        if(!file.exists()) {
            file.mkdirs();
        }
        mImageLruCache = ImageLruCache.getsInstance();
    }

    /**
     * On the first view the folder is scanned; when the view is rebuilt and names are already
     * held, the old lists are reused without a rescan.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContentView = (RelativeLayout) inflater.inflate(R.layout.fragment_screen_shot, container, false);
        initUi();
        // Runs on the thread that created the view, so scan results are bound to the ListView on
        // the main thread.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case MSG_LOADED:
                        // Only the last of overlapping scans is shown; its lists are complete.
                        if (--mPendingScans > 0) {
                            break;
                        }
                        mLoading.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        initListView();
                        break;
                    default:
                        break;
                }
            }
        };
        if(mPictureNames.size() == 0) {
            traverseFolder(Constants.SHOT_SCREEN_PICTURE_PATH);
        }else {
            // FileUtils.deletePhoto holds a name removed elsewhere; it is cleared before use so it
            // is applied only once, and date marks are resynchronised only if the name was listed.
            if(FileUtils.deletePhoto != null){
                int index = mPictureNames.indexOf(FileUtils.deletePhoto);
                FileUtils.deletePhoto = null;
                if(index != -1){
                    mPictureNames.remove(index);
                    synchronizeData();
                }
            }
            mLoading.setVisibility(View.GONE);
            initListView();
            // Scrolls back to the top after the adapter is set; the 100 ms delay lets the new
            // adapter lay out first.
            ThreadPool.postOnUiDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(0);
                }
            } , 100);
        }
        // The receiver of an earlier view is dropped, so only one is ever registered.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        // Each broadcast starts a full rescan, which bumps mPendingScans, so bursts of broadcasts
        // display only once.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                traverseFolder(Constants.SHOT_SCREEN_PICTURE_PATH);
            }
        };
        IntentFilter filter = new IntentFilter(Constants.NOTIFY_PHOTO_PAGE);
        getActivity().registerReceiver(mReceiver, filter);
        return mContentView;
    }


    /**
     * initImageDisplay runs first because it needs the activity and must size thumbnails before
     * traverseFolder uses mImageHeight.
     */
    private void initUi() {
        initImageDisplay();
        mEmptyImage = (ImageView) mContentView.findViewById(R.id.empty_image);
        mEmptyText = (TextView) mContentView.findViewById(R.id.empty_image_description);
        mAdContainer = (FrameLayout) mContentView.findViewById(R.id.empty_image_ad_container);
        mView = mContentView.findViewById(R.id.screen_shot_empty_photo_layout);
        mView.setVisibility(View.GONE);
        mListView = (ListView) mContentView.findViewById(R.id.screen_shot_fragment_listview);
        mLoading = (ProgressBar) mContentView.findViewById(R.id.main_loading_progress);
    }

    /**
     * Pairs with the registration in onCreateView; it needs the fragment to still be attached to
     * its activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    //遍历文件夹找出图片文件并加载
    public void traverseFolder(final String path) {
        // Incremented before the task is queued and decremented by the handler, so the value
        // counts scans whose results are not yet shown.
        mPendingScans++;
        // Scans run one at a time on the single worker thread, each into new lists, so the lists
        // under the shown adapter are never changed off the main thread.
        ThreadPool.runOnWorker(new Runnable() {
            @Override
            public void run() {
                // Fields are replaced rather than cleared, so an adapter built from an earlier
                // scan keeps its own lists.
                mPictureNames = new ArrayList<String>();
                mTimes = new ArrayList<String>();
                File file = new File(path);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // listFiles returns null on an I/O error, which yields empty lists instead
                        // of a crash.
                        File[] fileArray = file.listFiles();
                        if (fileArray != null) {
                        for (File currentFile : fileArray) {
                            // Only names with the date mark at characters 11 to 20, as the app
                            // writes them, are listed.
                            if (!currentFile.isDirectory() && currentFile.getName().matches(".{11}\\d{4}-\\d{2}-\\d{2}.*")) {
                                //记录文件名并生成缩略图
                                String name = currentFile.getName();
                                // The duplicate check keeps one entry per name; only new names
                                // trigger thumbnail generation, whose bitmap is not used here but
                                // stays in the cache and on disk.
                                if(mPictureNames.indexOf(currentFile.getName()) == -1) {
                                    mPictureNames.add(0, currentFile.getName());
                                    getShotThumbnail(name , mImageHeight);
                                }
                                // Characters 11 to 20 of the file name are used as the date mark;
                                // the name check above keeps the Long.parseLong calls below from
                                // throwing.
                                String mark = name.substring(11, 21);
                                int index = mTimes.indexOf(mark);//判定是否被添加过

                                String next = mark.replace("-", "");//去掉-
                                // Marks are kept descending by their digit value: a new mark goes
                                // in front if larger than the first, at the end if smaller than
                                // the last, otherwise between the two neighbours that bracket it.
                                if(mTimes.size() == 0){
                                    mTimes.add(mark);
                                }else {
                                    if(index == -1) {
                                        if (mTimes.size() == 1) {
                                            if (Long.parseLong(next) > Long.parseLong(mTimes.get(0).replace("-", ""))) {
                                                mTimes.add(0, mark);
                                            } else {
                                                mTimes.add(mark);
                                            }
                                        } else {
                                            if (Long.parseLong(next) > Long.parseLong(mTimes.get(0).replace("-", ""))) {
                                                mTimes.add(0, mark);
                                            } else if (Long.parseLong(next) < Long.parseLong(mTimes.get(mTimes.size() - 1).replace("-", ""))) {
                                                mTimes.add(mark);
                                            } else {
                                                // With digit values 300 and 100 stored, a new 200
                                                // passes neither end check; at i=0 it is below 300
                                                // and above 100, so it goes to index 1, and the
                                                // later comparison at i=1 is not strict, so it is
                                                // not inserted twice.
                                                for (int i = 0; i < (mTimes.size() - 1); i++) {
                                                    if (Long.parseLong(next) < Long.parseLong(mTimes.get(i).replace("-", ""))
                                                            && Long.parseLong(next) > Long.parseLong(mTimes.get(i + 1).replace("-", ""))) {
                                                        mTimes.add(i + 1, mark);
                                                    }
                                                }
                                            }
                                        }
                                    }
                            }
                        }
                    }
                        }
                    } else {
                        // Reached when the path exists but is not a directory; getString needs the
                        // fragment attached to a context.
                        Logger.d(TAG, getString(R.string.fileNotExit));
                    }
                }
                // One message per scan, sent even when nothing was found, so the pending count
                // always falls back to zero.
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_LOADED);
                }
            }
        });
    }


    /**
     * With no names the empty-state views are shown; the adapter is still set so that an empty
     * list replaces any earlier one.
     */
    private void initListView() {
        if (mPictureNames.size() == 0) {
            notifyUI();
        } else {
            mEmptyText.setVisibility(View.GONE);
            mEmptyImage.setVisibility(View.GONE);
            mAdContainer.setVisibility(View.GONE);
        }
        mAdapter = new ScreenShotListViewAdapter(getActivity(), mListView, mPictureNames, mTimes, this);
        // The cast needs the host activity to be MainActivity.
        mAdapter.setCallBack((MainActivity)getActivity());
        mListView.setAdapter(mAdapter);
    }

    /**
     * Shows the empty layout and hides the loading spinner, which covers the case where a scan
     * finishes with no pictures.
     */
    @Override
    public void notifyUI() {
        mView.setVisibility(View.VISIBLE);
        mEmptyImage.setVisibility(View.VISIBLE);
        mEmptyText.setVisibility(View.VISIBLE);
        showAD();
        mLoading.setVisibility(View.GONE);
    }

    private void showAD() {
    }


    /**
     * Slides the view up by 71 dp over 500 ms from its current position.
     */
    private void startUpAnimation(View view) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", UiUtils.dipToPx(-71));
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    /**
     * 文件删除后元数据同步
     */
    private void synchronizeData() {
        //同步Time数据
        ArrayList<ArrayList<String>> groupImages = new ArrayList<ArrayList<String>>();
        // After each removal i is decremented so the mark that moved into slot i is checked next;
        // a mark survives only if some picture name has it at characters 11 to 20.
        for (int i = 0; i < mTimes.size(); i++) {
            ArrayList<String> list = new ArrayList<>();
            HashMap<Integer,Boolean> selectMap = new HashMap<Integer, Boolean>();
            for (int j = 0; j < mPictureNames.size(); j++) {
                if ((mPictureNames.get(j).substring(11, 21).equals(mTimes.get(i))) && (list.indexOf(mPictureNames.get(j)) == -1)){
                    list.add(mPictureNames.get(j));
                }
                selectMap.put(j, false);
            }
            if (list.size() == 0) {
                mTimes.remove(i);
                i--;
            }
            groupImages.add(list);
        }
    }

    @Override
    public void notifyFragment(boolean dataChange, ArrayList<String> select) {
        // Each selected name removes at most one matching entry; names not in the list are
        // ignored.
        if(select != null) {
            for(int i = 0 ; i < select.size() ; i++){
                int index = mPictureNames.indexOf(select.get(i)) ;
                if(index != -1) {
                    mPictureNames.remove(index);
                }
            }
        }
        synchronizeData();
        mAdapter = new ScreenShotListViewAdapter(getActivity(), mListView, mPictureNames, mTimes, this);
        // Checking mode is switched off when the data has changed.
        mAdapter.setIsChecking(!dataChange);
        mAdapter.setCallBack((MainActivity)getActivity());
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when the path is missing, cannot be listed, or has no entries; any entry,
     * including a subdirectory, makes it non-empty.
     */
    private boolean isEmpty(String path) {
        boolean empty = true;
        File file = new File(path);
        if(file.exists()){
            File [] list = file.listFiles();
            if(list != null && list.length != 0){
                empty = false;
            }
        }
        return  empty;
    }

    /**
     * Returns the cached bitmap if present; otherwise it decodes, crops, writes and caches it, so
     * later calls for the same name reuse it.
     */
    private Bitmap getShotThumbnail(String name , int height) {
        Bitmap bitmap = mImageLruCache.getBitmapFromCache(name);
        if( bitmap == null){
            // Decoding is bounded by a third of the screen width, and extractThumbnail
            // center-crops to that width by the given height, recycling the decoded source.
            bitmap = ThumbnailUtils.extractThumbnail(BitmapUtils.loadBitmap(
                    Constants.SHOT_SCREEN_PICTURE_PATH + name,
                    UiUtils.getScreenWidthPixels() / 3,
                    UiUtils.getScreenWidthPixels() / 3),
                    UiUtils.getScreenWidthPixels() / 3,
                    height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            // The PNG copy is written only while external storage is mounted; any write error is
            // printed and skipped, and the bitmap is cached regardless.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    File file = new File(Constants.SHOT_PICTURE_THUMB_PATH + name);
                    file.createNewFile();
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                    try {
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.flush();
                    } finally {
                        os.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mImageLruCache.addBitmapToCache(name, bitmap);
        }
        return bitmap;
    }


    private void initImageDisplay(){
        WindowManager manager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        // Three thumbnails per row after a 15 dp margin; a 1080 px screen at density 3 gives (1080
        // - 45) / 3 = 345 px, used as both width and height.
        mImageWidth = (metrics.widthPixels - UiUtils.dipToPx(15)) / 3;
        mImageHeight = mImageWidth;
    }
}
