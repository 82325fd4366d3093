/*
 * Backs an adapter view with gate entries, one row per entry showing its name and id. setData
 * swaps in a new list and triggers a redraw; each row view is inflated once and then reused
 * through a holder cached in its tag.
 */
package com.telvozo.access.leelenaccess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantavia.alife.R;
import com.telvozo.access.entity.TelvozoGateInfo;

import java.util.List;

/**
 * 扫描到的蓝牙设备列表适配器
 */
public class BleListAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = "BleListAdapter";
    /**
     * Null until setData; getCount treats null as empty, but getItem and getView read it directly
     * and need it set.
     */
    private List<TelvozoGateInfo> listBleScan;
    private LayoutInflater mInflater;

    public BleListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        return (listBleScan == null) ? 0 : listBleScan.size();
    }

    @Override
    public TelvozoGateInfo getItem(int position) {
        return listBleScan.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the caller's list by reference, so later changes to it appear after the next
     * notifyDataSetChanged.
     */
    public void setData(List<TelvozoGateInfo> list) {
        listBleScan = list;

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final TelvozoGateInfo info = listBleScan.get(position);
        // A recycled row already carries its holder in the tag, so inflation and view lookups run
        // only for new rows.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_lv_ble, null);
            holder.tvDevName = (TextView) convertView.findViewById(R.id.tv_dev_name);
            // This label is bound to the tv_dev_rssi view but is filled with the gate id below.
            holder.tvDevId = (TextView) convertView.findViewById(R.id.tv_dev_rssi);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvDevName.setText(info.getName());
        holder.tvDevId.setText(info.getId());
        return convertView;
    }

    private final class ViewHolder {
        public TextView tvDevName;
        public TextView tvDevId;
    }
}
