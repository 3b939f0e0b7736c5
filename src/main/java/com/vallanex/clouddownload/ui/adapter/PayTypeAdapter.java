/*
 * Shows VIP plan options in a RecyclerView and reports row taps to one listener. The adapter
 * itself is the click listener for every inflated row. Each bind stores the row's position in the
 * view tag, and onClick reads it back to pass the position to the registered OnItemClickListener.
 * Each row shows the plan name, the price, a struck-through original price and a short hint chosen
 * from keywords in the plan name.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.VipType;

import java.util.List;

public class PayTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * This is the caller's list instance; reload clears and refills it rather than swapping it.
     */
    private List<VipType> mData;
    private Activity activity;
    /**
     * Null until setOnItemClickListener is called, and taps are ignored while it stays null.
     */
    private OnItemClickListener mOnItemClickListener = null;

    public PayTypeAdapter(List<VipType> date,
                          Activity activity) {
        mData = date;
        this.activity = activity;
    }

    public void reload(List<VipType> list) {
        mData.clear();
        mData.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pay_item, parent, false);
        // One adapter instance serves as the listener for all rows. The position comes from the
        // tag, not from the listener.
        view.setOnClickListener(this);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).setData(position);
        // The tag must be reset on every bind because recycled views get reused at other
        // positions. It holds the position as of the last bind.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onClick(View view) {

        if (ObjectUtils.isNotEmpty(mOnItemClickListener)) {
            // The tag is the Integer set in onBindViewHolder, and unboxing it assumes the view was
            // bound before it can be clicked.
            mOnItemClickListener.onItemClick(view, (int) view.getTag());
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_money, tv_vip_name, ac_vip_old_tv, item_vip_hint;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_money = itemView.findViewById(R.id.tv_money);
            tv_vip_name = itemView.findViewById(R.id.tv_vip_name);
            ac_vip_old_tv = itemView.findViewById(R.id.ac_vip_old_tv3);
            item_vip_hint = itemView.findViewById(R.id.item_vip_hint);
        }

        public void setData(int p) {

            // ORing keeps the existing paint flags, and repeating this on rebind leaves the
            // strike-through set.
            ac_vip_old_tv.getPaint().setFlags(ac_vip_old_tv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中间横线
            final VipType data = mData.get(p);
            tv_vip_name.setText(data.getName());
            tv_money.setText(data.getMoney());
            // For example, remark1 "30" displays as "原价30元".
            ac_vip_old_tv.setText("原价" + data.getRemark1() + "元");
            String hint = "新用户专享";
            // getName() must be non-null. A name containing "终" keeps "新用户专享" even if it also has
            // "年" or "月". Otherwise "年" beats "月", so "年卡" gives "限时特价", "月卡" gives "单月体验", and
            // any other name keeps the default.
            if (!data.getName().contains("终")) {
                if (data.getName().contains("年")) {
                    hint = "限时特价";
                } else if (data.getName().contains("月")) {
                    hint = "单月体验";
                }
            }
            item_vip_hint.setText(hint);
        }
    }
}
