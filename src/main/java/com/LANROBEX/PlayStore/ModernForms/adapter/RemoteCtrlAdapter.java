/*
 * Binds a list of RemoteCtrlBean items into rows showing each item's MAC and firmware version.
 * Each row's check button reports its holder and position to the single SelectItemListener set on
 * the adapter. Row views are inflated from item_remote_control and looked up once in the holder.
 */
package com.LANROBEX.PlayStore.ModernForms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.bean.RemoteCtrlBean;

import java.util.List;

public class RemoteCtrlAdapter extends RecyclerView.Adapter<RemoteCtrlAdapter.RemoteCrlViewHolder> {

    public Context context;
    public List<RemoteCtrlBean> remoteCtrlBeanList;
    /**
     * Holds only the most recently bound holder; each onBindViewHolder call overwrites it.
     */
    private RemoteCrlViewHolder mCrlViewHolder;

    public RemoteCtrlAdapter(Context context, List<RemoteCtrlBean> remoteCtrlBeanList) {
        this.context = context;
        this.remoteCtrlBeanList = remoteCtrlBeanList;
    }

    @Override
    public RemoteCrlViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_remote_control, parent, false);

        return new RemoteCrlViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RemoteCrlViewHolder remoteCrlViewHolder, final int position) {
        this.mCrlViewHolder = remoteCrlViewHolder;
        TextView tv_mac = remoteCrlViewHolder.tv_mac;
        TextView tv_firmwareVersion = remoteCrlViewHolder.tv_firmwareVersion;
        tv_mac.setText(remoteCtrlBeanList.get(position).getMac());
        tv_firmwareVersion.setText(remoteCtrlBeanList.get(position).getFirmwareVersion());
        // Clicks call selectItemListener directly, so it must be set before rows can be clicked.
        remoteCrlViewHolder.devicefw_check_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time, so it stays the index the row had when last
                // bound.
                selectItemListener.selectItem(remoteCrlViewHolder, position);
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null or empty list both give 0 rows; otherwise the list size.
        return remoteCtrlBeanList == null || remoteCtrlBeanList.size() == 0 ? 0 : remoteCtrlBeanList.size();
    }

    public class RemoteCrlViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_mac;
        public TextView tv_firmwareVersion;

        public TextView devicefw_check_button;
        /**
         * Looked up with the other views, but onBindViewHolder never writes to it.
         */
        public TextView tv_battery;

        public RemoteCrlViewHolder(View itemView) {
            super(itemView);

            tv_mac = itemView.findViewById(R.id.tv_mac);
            tv_firmwareVersion = itemView.findViewById(R.id.tv_firmwareVersion);
            devicefw_check_button = itemView.findViewById(R.id.devicefw_check_button);
            tv_battery = itemView.findViewById(R.id.tv_battery);

        }
    }

    public void setbatteryGone() {
    }

    public SelectItemListener selectItemListener;

    public void setSelectItemListener(SelectItemListener selectItemListener) {
        this.selectItemListener = selectItemListener;
    }

    /**
     * Receives the clicked row's holder and bound position.
     */
    public interface SelectItemListener {
        void selectItem(RemoteCrlViewHolder remoteCrlViewHolder, int position);
    }

}
