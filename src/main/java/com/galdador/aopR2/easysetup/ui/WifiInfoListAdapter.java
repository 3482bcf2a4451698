/*
 * Feeds a list of EasySetupHelper.WifiInfo entries to a list view. Each row shows the SSID, a
 * description and a signal icon. The icon comes from the locked or the open icon set, chosen by
 * needPassword. Rows are reused through a ViewTag holder stored on each view, and a null list
 * counts as empty.
 */
package com.galdador.aopR2.easysetup.ui;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.airmonitor.R;
import com.galdador.aopR2.easysetup.EasySetupHelper;

import java.util.List;

public class WifiInfoListAdapter extends BaseAdapter {
    /**
     * Five icons, ordered from weakest to strongest, indexed by the level computed in getView.
     */
    private static final int[] SIGNAL_LEVEL = {
            R.drawable.ezsetup_ic_wifi_0,
            R.drawable.ezsetup_ic_wifi_1,
            R.drawable.ezsetup_ic_wifi_2,
            R.drawable.ezsetup_ic_wifi_3,
            R.drawable.ezsetup_ic_wifi_4
    };

    /**
     * Locked-network versions of the same five levels, in the same order.
     */
    private static final int[] SIGNAL_LEVEL_LOCK = {
            R.drawable.ezsetup_ic_wifi_0_l,
            R.drawable.ezsetup_ic_wifi_1_l,
            R.drawable.ezsetup_ic_wifi_2_l,
            R.drawable.ezsetup_ic_wifi_3_l,
            R.drawable.ezsetup_ic_wifi_4_l
    };

    private List<EasySetupHelper.WifiInfo> mWifiInfoList;
    private Context mContext;
    private LayoutInflater mInflater;

    public WifiInfoListAdapter(Context ctx) {
        mContext = ctx;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setWifiList(List<EasySetupHelper.WifiInfo> list) {
        // Only stores the reference and tells no observers; the list view shows the change after
        // notifyDataSetChanged is called.
        mWifiInfoList = list;
    }

    @Override
    public int getCount() {
        return mWifiInfoList == null ? 0 : mWifiInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mWifiInfoList == null ? null : mWifiInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a position past the end the row is left unfilled and convertView is returned as
        // passed in, possibly null.
        if (position < mWifiInfoList.size()) {
            ViewTag holder;
            EasySetupHelper.WifiInfo wifiInfo = mWifiInfoList.get(position);
            if (convertView == null) {
                holder = new ViewTag();
                convertView = mInflater.inflate(R.layout.ezsetup_wifi_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                // A recycled row already holds its views, so no findViewById lookups are repeated.
                holder = (ViewTag) convertView.getTag();
            }

            holder.title.setText(wifiInfo.SSID);
            holder.description.setText(wifiInfo.getDescription(mContext));

            // calculateSignalLevel maps the strength value to a level from 0 to 4 here: weak
            // signals map to 0 and strong ones to 4, so the array index always stays in range.
            int strength = WifiManager.calculateSignalLevel(wifiInfo.strength, SIGNAL_LEVEL.length);
            holder.icon.setImageResource(wifiInfo.needPassword ? SIGNAL_LEVEL_LOCK[strength] : SIGNAL_LEVEL[strength]);
        }
        return convertView;
    }

    /**
     * Holds a row's three child views and is stored with setTag so a recycled row can reuse them.
     */
    class ViewTag {
        TextView title;
        TextView description;
        ImageView icon;
    }
}
