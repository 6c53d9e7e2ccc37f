package master.app.screenrecorder.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import master.app.screenrecorder.R;
import master.app.screenrecorder.utils.Constants;

/**
 * this class is for Screenshot fragment ListView, one row per date mark with a GridView of that
 * date's pictures
 */
public class ScreenShotListViewAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> mPictureNames;
    private ArrayList<String> mTimes;
    private EmptyCallback mEmptyCallback;
    private ScreenShotPictureAdapter.DataChangeCallback mCallBack;
    private boolean mIsChecking;
    /**
     * For each row, a map from grid cell position to checked.
     */
    public ArrayList<HashMap<Integer, Boolean>> mStatus;
    /**
     * Checked names across all rows.
     */
    public ArrayList<String> mCheckedItems;
    /**
     * For each row, its checked names.
     */
    public ArrayList<ArrayList<String>> mItemsCheckedItem;

    public interface EmptyCallback {
        void notifyUI();
    }

    public ScreenShotListViewAdapter(Context context, ListView listView, ArrayList<String> pictureNames, ArrayList<String> times, EmptyCallback callback) {
        mContext = context;
        mPictureNames = pictureNames;
        mTimes = times;
        mEmptyCallback = callback;
        mStatus = new ArrayList<>();
        mCheckedItems = new ArrayList<>();
        mItemsCheckedItem = new ArrayList<>();
        // The picture adapters read and write their row's entries, so every row gets them here.
        for (int i = 0; i < mTimes.size(); i++) {
            mStatus.add(new HashMap<Integer, Boolean>());
            mItemsCheckedItem.add(new ArrayList<String>());
        }
    }

    @Override
    public int getCount() {
        int count = mTimes != null ? mTimes.size() : 0;
        // With no date left, the fragment shows its empty state.
        if (count == 0) {
            mEmptyCallback.notifyUI();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return mTimes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.screen_shot_listview_item, parent, false);
            holder = new ViewHolder();
            holder.dateText = (TextView) convertView.findViewById(R.id.screen_shot_listview_item_date);
            holder.gridView = (GridView) convertView.findViewById(R.id.screen_shot_listview_item_grid);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String time = mTimes.get(position);
        holder.dateText.setText(time);
        // Characters 11 to 20 of a name are its date mark, as the fragment reads them.
        ArrayList<String> names = new ArrayList<>();
        for (String name : mPictureNames) {
            if (name.substring(11, 21).equals(time)) {
                names.add(name);
            }
        }
        // A fresh grid adapter on every bind takes the current checking mode and shows the checked
        // state kept in mStatus.
        ScreenShotPictureAdapter adapter = new ScreenShotPictureAdapter(mContext, names,
                Constants.SHOT_SCREEN_PICTURE_PATH, this, mIsChecking, position);
        adapter.setCallBack(mCallBack, null);
        holder.gridView.setAdapter(adapter);
        return convertView;
    }

    public void setCallBack(ScreenShotPictureAdapter.DataChangeCallback callback) {
        mCallBack = callback;
    }

    public void setIsChecking(boolean isChecking) {
        mIsChecking = isChecking;
    }

    /**
     * Stored with setTag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView dateText;
        GridView gridView;
    }

    /**
     * A GridView that measures itself at full height, so all its cells show inside the list row.
     */
    public static class FullHeightGridView extends GridView {

        public FullHeightGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }
    }
}
