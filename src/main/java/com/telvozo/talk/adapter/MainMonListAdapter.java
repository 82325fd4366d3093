/*
 * Feeds a ListView with monitor entries. setData copies a new list in and triggers a redraw, and
 * getView builds or reuses one row per entry, showing a name and an icon level. The row name is
 * the device name, or a dashed form of the device number when the name is empty or just repeats
 * the number.
 */
package com.telvozo.talk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavia.alife.R;
import com.telvozo.cloud.intercom.entity.IntercomMonitorBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面监视列表的适配器
 */
public class MainMonListAdapter extends BaseAdapter {

    /**
     * Never reassigned: setData refills this same list, so later changes to the caller's list are
     * not seen until setData runs again.
     */
    private List<IntercomMonitorBean> listMonitor = new ArrayList<IntercomMonitorBean>();
    private LayoutInflater mInflater;
    private Context mContext;

    public MainMonListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listMonitor == null ? 0 : listMonitor.size();
    }

    @Override
    public IntercomMonitorBean getItem(int position) {
        return listMonitor.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 设置监视列表的数据
     *
     * @param list 监视列表数据
     */
    public void setData(List<IntercomMonitorBean> list) {
        // The argument must not be null, since addAll would throw.
        listMonitor.clear();
        listMonitor.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        IntercomMonitorBean model = listMonitor.get(position);
        ViewHolder holder;
        // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only when
        // the ListView passes no old row to reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_lv_monitor, null);
            holder.ivMonIcon = (ImageView) convertView.findViewById(R.id.iv_monitor_icon);
            holder.tvMonitorName = (TextView) convertView.findViewById(R.id.tv_monitor_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String name = "";
        // This branch needs deviceNo to be non-null with at least ten characters. Example:
        // "1234567801" gives "1234-5678-01", while "12345678FF" gives "1234-5678", because "ff" in
        // characters 8–9 is dropped in any case.
        if (TextUtils.isEmpty(model.deviceName) || model.deviceName.equals(model.deviceNo)) {
            name = model.deviceNo.substring(0, 4) + "-" + model.deviceNo.substring(4, 8);
            if (!"ff".equalsIgnoreCase(model.deviceNo.substring(8, 10))) {
                name = name + "-" + model.deviceNo.substring(8, 10);
            }
        } else {
            name = model.deviceName;
        }
        holder.tvMonitorName.setText(name);
        // Rows cycle through image levels 0, 1 and 2 by position: rows 0, 3 and 6 share level 0.
        holder.ivMonIcon.setImageLevel(position % 3);
        return convertView;
    }

    private final class ViewHolder {
        public ImageView ivMonIcon;
        public TextView tvMonitorName;
    }
}
