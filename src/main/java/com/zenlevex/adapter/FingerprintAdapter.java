/*
 * Shows a list of fingerprint entries in a RecyclerView, one row per FingerprintBean, and reports
 * taps on a row's name or clear icon to one registered listener. Binding stores each bean's id as
 * the tag of both clickable views. The adapter itself listens to those views and turns the view id
 * and tag into an onItemClick call with a ClickType. Binding and counting read whichever list was
 * last passed to the constructor or to updateFingerprint.
 */
package com.zenlevex.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevex.R;
import com.zenlevex.entity.FingerprintBean;

import java.util.ArrayList;
import java.util.List;

public class FingerprintAdapter extends RecyclerView.Adapter<FingerprintAdapter.ViewHolder> implements View.OnClickListener {
    private Context mContext;
    /**
     * The constructor replaces this empty list, so the list passed there must not be null, since
     * getItemCount calls size on it.
     */
    private List<FingerprintBean> mList = new ArrayList<>();
    private OnItemClickInterface clickInterface;

    public enum ClickType {
        NAME, CLEAR
    }

    public FingerprintAdapter(Context mContext, List<FingerprintBean> list) {
        this.mContext = mContext;
        this.mList = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fingerprint, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.mTvName.setText(mList.get(position).getName());
        // The tag holds the bean id, not the row position; onClick casts it back with (int), which
        // needs an Integer here.
        holder.mTvName.setTag(mList.get(position).getId());
        holder.mImgClear.setTag(mList.get(position).getId());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void updateFingerprint(List<FingerprintBean> list) {
        this.mList = list;
        // Rebinds every visible row, since no finer change information is given.
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImgIcon;
        TextView mTvName;
        ImageView mImgClear;
        View view;

        public ViewHolder(View view) {
            super(view);
            this.mImgIcon = view.findViewById(R.id.id_img_fingerimg);
            this.mTvName = view.findViewById(R.id.id_tv_fingername);
            this.mImgClear = view.findViewById(R.id.id_img_fingerclear);
            this.view = view;
            // One listener, the adapter, serves all rows; the tags set at bind time tell the rows
            // apart.
            mTvName.setOnClickListener(FingerprintAdapter.this);
            mImgClear.setOnClickListener(FingerprintAdapter.this);
        }
    }

    public void setOnItemClickListener(OnItemClickInterface clickInterface) {
        this.clickInterface = clickInterface;
    }

    @Override
    public void onClick(View view) {
        int tag = (int) view.getTag();
        if (clickInterface != null) {
            // The clear icon gives CLEAR, the name text gives NAME, and any other view id is
            // ignored.
            switch (view.getId()) {
                case R.id.id_img_fingerclear:
                    clickInterface.onItemClick(view, ClickType.CLEAR, tag);
                    break;
                case R.id.id_tv_fingername:
                    clickInterface.onItemClick(view, ClickType.NAME, tag);
                    break;
                default:
                    break;
            }
        }
    }

    public interface OnItemClickInterface {
        /**
         * index receives the tag value, which is the bean id set in onBindViewHolder rather than
         * the adapter position.
         */
        void onItemClick(View view, ClickType type, int index);
    }
}
