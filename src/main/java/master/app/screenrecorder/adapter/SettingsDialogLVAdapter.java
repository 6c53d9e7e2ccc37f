/*
 * Backs a single-choice list in a settings dialog, where each row shows a radio button beside one
 * of the given strings. mStatus holds a checked flag per row and mIndex the current choice.
 * Binding marks the row at mIndex as checked. A tap on the row or on its radio button sets that
 * row true and every other row false, moves mIndex and redraws.
 */
package master.app.screenrecorder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

import master.app.screenrecorder.R;
import master.app.screenrecorder.manager.PreferencesManager;

/**
 * this class is setting dialog's listView adapter
 */
public class SettingsDialogLVAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mData;
    public HashMap<Integer, Boolean> mStatus;
    /**
     * Row currently chosen; a value outside the data range leaves no row checked at first.
     */
    private int mIndex;

    /**
     * index is the row shown as chosen when the dialog opens.
     */
    public SettingsDialogLVAdapter(Context context, String[] data, int index) {
        mContext = context;
        mData = data;
        mStatus = new HashMap<>();
        mIndex = index;

        // Every row gets an entry here, so the unboxing in getView never meets null for a valid
        // position.
        for (int i = 0 ; i< mData.length ; i++) {
            mStatus.put(i ,false);
        }
    }

    @Override
    public int getCount() {
        return mData!=null&&mData.length!=0?mData.length:0;
    }

    @Override
    public Object getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.settings_dialog_layout_lv_item, parent, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.settings_dialog_layout_radiobutton);
            holder.text = (TextView) convertView.findViewById(R.id.settings_dialog_layout_text);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only sets this row true; any earlier choice was already cleared by the click handlers.
        if (mIndex == position) {
            mStatus.put(position ,true);
        }
        // Tapping the row or its radio button moves the selection but does not save it; the
        // dialog's OK button stores it.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mData.length; i++) {
                    if (i == position) {
                        mStatus.put(i ,true);
                        mIndex = i;
                    } else {
                        mStatus.put(i ,false);
                    }
                }
                notifyDataSetChanged();
            }
        });
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes this row the only checked one.
                for (int i = 0 ; i< mData.length ; i++) {
                    if (i == position) {
                        mStatus.put(i ,true);
                        mIndex = i;
                    } else {
                        mStatus.put(i ,false);
                    }
                }
                notifyDataSetChanged();
            }
        });
        holder.text.setText(mData[position]);
        // Setting the state explicitly both ways keeps a recycled row from showing another row's
        // check.
        if (mStatus.get(position)) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }
        return convertView;
    }

    class ViewHolder {
        RadioButton radioButton;
        TextView text;
    }
}
