/*
 * Binds a list to RecyclerView rows that all inflate one layout. onCreateViewHolder inflates it
 * and hands the view to onCreateCustomViewHolder, and onBindViewHolder passes the item at each
 * position to onBindCustomViewHolder. Holders built on CustomBaseHolder report row clicks to the
 * one listener.
 */
package com.zentetec.light.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list adapter whose rows all use one layout. The list is held, not copied: callers change it
 * and then notify.
 */
public abstract class CustomBaseAdapter<T, VH extends CustomBaseAdapter<T, VH>.CustomBaseHolder> extends RecyclerView.Adapter<VH> {

    private final int mLayoutId;
    private final List<T> mList;
    private OnItemClickListener<T> mOnItemClickListener;

    public CustomBaseAdapter(int layoutId, List<T> list) {
        mLayoutId = layoutId;
        mList = list;
    }

    public abstract VH onCreateCustomViewHolder(View view);

    public abstract void onBindCustomViewHolder(VH holder, T t);

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return onCreateCustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindCustomViewHolder(holder, mList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than failing.
        return mList == null ? 0 : mList.size();
    }

    /**
     * The listener is read at click time, so setting or replacing it also affects rows already on
     * screen.
     */
    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Passes a click on a row's view to the listener with the row's item and position.
     */
    public class CustomBaseHolder extends RecyclerView.ViewHolder {

        public CustomBaseHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                // The position is read when the click happens, so rows moved by later inserts or
                // removals report where they are now. A row no longer bound reports NO_POSITION
                // and the click is dropped.
                int position = getBindingAdapterPosition();
                if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(v, mList.get(position), position);
                }
            });
        }
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, T t, int position);
    }
}
