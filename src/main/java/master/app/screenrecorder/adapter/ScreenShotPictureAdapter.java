/*
 * Feeds a grid of screenshot thumbnails for one group, identified by mPosition, inside a parent
 * ScreenShotListViewAdapter. Each cell shows a cached thumbnail, or else decodes one on a pool
 * thread, writes a PNG copy to the thumbnail folder, caches it, and posts it back to the UI only
 * if the cell still shows the same path. Selection lives mostly in the parent's per-group status
 * map and its checked-name lists. A long click enters checking mode; after that, taps toggle
 * selection, and before it, taps open ShowPictureActivity. setCallBack must run before any cell is
 * bound as checked or clicked, because those paths call mCallBack without a null check.
 */
package master.app.screenrecorder.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import master.app.screenrecorder.R;
import master.app.screenrecorder.thread.ThreadPool;
import master.app.screenrecorder.ui.ShowPictureActivity;
import master.app.screenrecorder.utils.BitmapUtils;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.ImageLruCache;
import master.app.screenrecorder.utils.Logger;
import master.app.screenrecorder.utils.UiUtils;

/**
 * this class is for Screenshot fragment GridView
 */
public class ScreenShotPictureAdapter extends BaseAdapter {
    private Context mContext;
    private Bitmap mBitmap;
    private static final String TAG = "ScreenShotPictureAdapter";
    private ImageLruCache mImageLruCache;
    /**
     * Per-item checked flags for this grid, keyed by index and started false for every picture;
     * the check marks drawn in getView come from the parent's map instead.
     */
    public HashMap<Integer, Boolean> mStatus;
    public DataChangeCallback mCallBack;
    /**
     * File names relative to the screenshot folder; the same strings serve as cache keys and as
     * suffixes of both the picture and thumbnail paths. The caller's list is kept as is, not
     * copied.
     */
    private ArrayList<String> mPictureNames;
    /**
     * Names checked in this grid, each held at most once.
     */
    private ArrayList<String> mCheckedItem;
    private ScreenShotListViewAdapter mAdapter;
    /**
     * Side of one square cell in pixels, shared by the image and its check overlay.
     */
    private int mImageWidth , mImageHeight;
    public AllCheckCallBack mAllCheckCallBack;
    /**
     * When true, taps toggle selection instead of opening the picture; a long click turns it on.
     */
    private boolean mIsChecking;
    /**
     * Index of this grid's group in the parent adapter, used to pick the parent's status map and
     * group list.
     */
    private int mPosition;

    public ScreenShotPictureAdapter(Context context,ArrayList<String> paths,String parentPath,ScreenShotListViewAdapter adapter,boolean isChecking,int position) {
        mContext = context;
        mPictureNames = paths;
        mImageLruCache = ImageLruCache.getsInstance();
        mStatus = new HashMap<>();

        for (int i = 0 ; i< mPictureNames.size() ; i++) {
            mStatus.put(i ,false);
        }
        mAdapter = adapter;
        mCheckedItem = new ArrayList<>();
        mIsChecking = isChecking;
        mPosition = position;
        initImageDisplay();
    }

    private void initImageDisplay() {
        // Three columns share the screen width minus 15dp, with integer division. For example, a
        // 1080 px width with 15dp at 45 px gives (1080 - 45) / 3 = 345 px.
        mImageWidth = (UiUtils.getScreenWidthPixels() - UiUtils.dipToPx(15)) / 3;
        mImageHeight = mImageWidth;
    }

    @Override
    public int getCount() {
        // A null or empty list gives a count of 0.
        return mPictureNames !=null &&mPictureNames.size() != 0 ? mPictureNames.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mPictureNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Called on a pool thread from getView. It decodes the file near a third of the screen width
     * and then crops it to a thumbnail; OPTIONS_RECYCLE_INPUT recycles the decoded source. It
     * writes a PNG only when external storage is mounted, prints any write failure and goes on,
     * and caches the bitmap in every case.
     */
    public Bitmap getPictureThumbnail(String path, int width, int height, int kind) {
        Bitmap bitmap = BitmapUtils.loadBitmap(Constants.SHOT_SCREEN_PICTURE_PATH + path,
                (UiUtils.getScreenWidthPixels()/3),
                (UiUtils.getScreenWidthPixels()/3));
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, UiUtils.getScreenWidthPixels()/3, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File f = new File(Constants.SHOT_PICTURE_THUMB_PATH+path);
                // If the file already exists, createNewFile just returns false and the stream
                // below overwrites it.
                f.createNewFile();
                // try-with-resources closes the stream even when compress or flush throws.
                try (OutputStream outStream = new BufferedOutputStream(new FileOutputStream(f))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Keyed by the bare name, the same key getView looks up, so the next bind of this path
        // skips decoding.
        mImageLruCache.addBitmapToCache(path ,bitmap );
        return bitmap;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder =null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_item_layout, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.grid_view_image);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.grid_view_check_box);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The image and the check overlay get the same square size, so the overlay covers the
        // whole picture.
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
        imageLayoutParams.width = mImageWidth;
        imageLayoutParams.height = mImageHeight;
        holder.image.setLayoutParams(imageLayoutParams);
        RelativeLayout.LayoutParams checkBoxLayoutParams = (RelativeLayout.LayoutParams) holder.checkBox.getLayoutParams();
        checkBoxLayoutParams.width = mImageWidth;
        checkBoxLayoutParams.height = mImageHeight;
        holder.checkBox.setLayoutParams(checkBoxLayoutParams);
        final String path = mPictureNames.get(position);
        // Records which path this recycled view is bound to; the UI callback below compares
        // against it.
        holder.image.setTag(path);
        Bitmap bitmap = mImageLruCache.getBitmapFromCache(path);
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap);
        } else {
            // Placeholder colour shown while the thumbnail loads.
            holder.image.setBackgroundColor(mContext.getResources().getColor(R.color.colorPhotoBackgroundColor));
            final ViewHolder temHolder = holder;
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    // The thumbnail is also cached inside this call, and the UI step reads it back
                    // from the cache.
                    mBitmap = getPictureThumbnail(mPictureNames.get(position), mImageWidth, mImageHeight, 2);
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // The view may have been reused for another picture in the meantime.
                            if (path.equals(temHolder.image.getTag())) {
                                temHolder.image.setImageBitmap(mImageLruCache.getBitmapFromCache(mPictureNames.get(position)));
                            }
                        }
                    });
                }
            });
        }
        // Captured so the listeners update this row's views.
        final ViewHolder temHolder = holder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                if (mIsChecking) {
                    // A null entry means the item was never toggled and counts as unchecked.
                    if (mAdapter.mStatus.get(mPosition).get(position) != null
                            &&mAdapter.mStatus.get(mPosition).get(position)) {
                        mStatus.put(position ,false);
                        temHolder.checkBox.setVisibility(View.GONE);
                        removeFromSelectedItems(position);
                        mAdapter.mStatus.get(mPosition).put(position ,false);
                    } else {
                        mStatus.put(position ,true);
                        temHolder.checkBox.setVisibility(View.VISIBLE);
                        temHolder.checkBox.setBackgroundResource(R.color.colorSelectedBgColor);
                        temHolder.checkBox.setImageResource(R.mipmap.picture_checked);
                        temHolder.checkBox.setScaleType(ImageView.ScaleType.CENTER);
                        mAdapter.mStatus.get(mPosition).put(position ,true);
                        addToSelectedItems(position);
                    }
                    // The parent is refreshed first, and then the parent's checked list, which
                    // spans all groups, is reported.
                    mAdapter.notifyDataSetChanged();
                    mCallBack.notifyseletedItems(mAdapter.mCheckedItems);
                } else {
                    // Outside checking mode, a tap opens the full picture, passing its file name
                    // as the extra.
                    Intent intent = new Intent(mContext ,ShowPictureActivity.class);
                    intent.putExtra("picture_path",mPictureNames.get(position));
                    mContext.startActivity(intent);
                }
            }
        });
        // Restores the check mark on every bind and re-adds the name to the selection lists; the
        // indexOf guards keep these adds from duplicating, so repeated binds leave the lists
        // unchanged.
        if (mAdapter.mStatus.get(mPosition).get(position) != null && mAdapter.mStatus.get(mPosition).get(position)) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setBackgroundResource(R.color.colorSelectedBgColor);
            holder.checkBox.setImageResource(R.mipmap.picture_checked);
            holder.checkBox.setScaleType(ImageView.ScaleType.CENTER);
            addToSelectedItems(position);
            mAdapter.notifyDataSetChanged();
            mCallBack.notifyseletedItems(mAdapter.mCheckedItems);
        } else {
            // A reused view may still carry another item's check mark.
            holder.checkBox.setVisibility(View.GONE);
        }
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long click marks the item checked in both status maps and adds its name to the
                // local and parent lists. It adds to the group list only for group 0. It then
                // switches this grid into checking mode, shows the checked icon over the image,
                // broadcasts LONGCLICK_ACTION and reports the selection.
                mAdapter.mStatus.get(mPosition).put(position, true);
                mStatus.put(position ,true);
                if (mCheckedItem.indexOf(mPictureNames.get(position)) == -1) {
                    mCheckedItem.add(mPictureNames.get(position));
                }
                if (mAdapter.mCheckedItems.indexOf(mPictureNames.get(position)) == -1) {
                    mAdapter.mCheckedItems.add(mPictureNames.get(position));
                }
                if (mPosition == 0) {
                    if (mAdapter.mItemsCheckedItem.get(mPosition).indexOf(mPictureNames.get(position)) == -1) {
                        mAdapter.mItemsCheckedItem.get(mPosition).add(mPictureNames.get(position));
                    }
                }
                mIsChecking = true;
                temHolder.image.setBackgroundColor(mContext.getResources().getColor(R.color.colorSelectedPhotoColor));
                temHolder.image.setImageResource(R.mipmap.picture_checked);
                temHolder.image.setScaleType(ImageView.ScaleType.CENTER);
                Intent intent = new Intent(Constants.LONGCLICK_ACTION);
                mContext.sendBroadcast(intent);
                mCallBack.notifyseletedItems(mAdapter.mCheckedItems);
                mAdapter.notifyDataSetChanged();
                // Goes through the override below, so with mIsChecking now true the parent is also
                // switched into checking mode.
                notifyDataSetChanged();
                return true;
            }
        });
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        traverseFolder(Constants.SHOT_PICTURE_THUMB_PATH);
        if (mIsChecking) {
            mAdapter.setIsChecking(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds the name once each to the local list, the parent's list across all groups, and this
     * group's list in the parent.
     */
    private void addToSelectedItems(int position) {
        if (mCheckedItem.indexOf(mPictureNames.get(position)) == -1) {
            mCheckedItem.add(mPictureNames.get(position));
        }
        if (mAdapter.mCheckedItems.indexOf(mPictureNames.get(position)) == -1) {
            mAdapter.mCheckedItems.add(mPictureNames.get(position));
        }
        if (mAdapter.mItemsCheckedItem.get(mPosition).indexOf(mPictureNames.get(position)) == -1) {
            mAdapter.mItemsCheckedItem.get(mPosition).add(mPictureNames.get(position));
        }
    }

    /**
     * Removes the name's first occurrence from the same three lists, skipping any list that lacks
     * it.
     */
    private void removeFromSelectedItems(int position) {
        int index = mCheckedItem.indexOf(mPictureNames.get(position));
        if (index != -1) {
            mCheckedItem.remove(index);
        }
        index = mAdapter.mCheckedItems.indexOf(mPictureNames.get(position));
        if (index != -1) {
            mAdapter.mCheckedItems.remove(index);
        }
        index = mAdapter.mItemsCheckedItem.get(mPosition).indexOf(mPictureNames.get(position));
        if (index != -1) {
            mAdapter.mItemsCheckedItem.get(mPosition).remove(index);
        }
    }

    /**
     * Recurses into subfolders and looks up each file's name in the thumbnail cache; it logs a
     * folder that does not exist and returns at once for an empty one.
     */
    public void traverseFolder(String path) {
        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files.length == 0) {
                return;
            } else {
                for (File child : files) {
                    if (child.isDirectory()) {
                        traverseFolder(child.getAbsolutePath());
                    } else {
                        Bitmap bitmap = mImageLruCache.getBitmapFromCache(child.getName());
                        if (bitmap == null) {
                        }
                    }
                }
            }
        } else {
            Logger.d(TAG ,mContext.getString(R.string.fileNotExit));
        }
    }

    /**
     * callBack used to notify selected files changed
     */
    public interface DataChangeCallback {
        /**
         * Receives the parent's full list of checked names after each selection change.
         */
        void notifyseletedItems(ArrayList<String> checkedItems);
    }

    /**
     * callback used to set select all button visibility
     */
    public interface AllCheckCallBack {
        void notifyCheckStatus(int position, boolean isChecking);
    }

    /**
     * Holds the two views found once per inflated cell and stored in its tag.
     */
    class ViewHolder {
        ImageView image;
        ImageView checkBox;
    }

    /**
     * Must run before any cell is clicked or bound as checked, since those paths call mCallBack
     * directly.
     */
    public void setCallBack(DataChangeCallback callback, AllCheckCallBack allCheckCallBack) {
        mCallBack = callback;
        mAllCheckCallBack = allCheckCallBack;
    }
}
