/*
 * A RecyclerView adapter for SheetItem rows. Each row shows its text and is disabled when its
 * position is the selected one. Top and bottom dividers follow two flags and the row's position.
 * The flags are read only during binding, so they should be set before rows are bound.
 */
package com.weibo.cd.base.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weibo.cd.base.R;
import com.weibo.cd.base.adapter.BaseRecyclerAdapter;
import com.weibo.cd.base.util.UIHelper;

import java.util.List;

class SheetAdapter extends BaseRecyclerAdapter {

    /**
     * -1 means no row is selected, so every row stays enabled.
     */
    private int selectedPosition = -1;
    private boolean showTopDivider = false;
    private boolean showBottomDivider=false;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createHolder.
        bindHolder((Holder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    SheetAdapter(Context context, List<SheetItem> items, int selected) {
        super(context);
        setData(items);
        selectedPosition = selected;
    }

    public void setShowTopDivider(boolean show) {
        showTopDivider = show;
    }

    public void setShowBottomDivider(boolean show) { showBottomDivider = show; }

    @NonNull
    public Holder createHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(UIHelper.inflate(context, R.layout.dailog_sheet_item, parent, false));
    }

    public void bindHolder(@NonNull Holder holder, int position) {
        // Items are cast to SheetItem, so the data list must hold only SheetItem.
        SheetItem item = (SheetItem) getItem(position);
        holder.textView.setText(item.text);
        // With selected = 2, row 2 is disabled and the others are enabled.
        holder.textView.setEnabled(this.selectedPosition != position);
        // Only the first row can show a top divider, and only when the flag is on.
        if(showTopDivider && position == 0) {
            holder.topDivider.setVisibility(View.VISIBLE);
        }
        else {
            holder.topDivider.setVisibility(View.GONE);
        }

        // Every row except the last gets a bottom divider. For 3 rows, rows 0 and 1 show one, and
        // row 2 shows one only when showBottomDivider is on.
        if(showBottomDivider || position != getDataSize() - 1) {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        }
        else {
            holder.bottomDivider.setVisibility(View.GONE);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView textView;
        View topDivider;
        View bottomDivider;

        Holder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.sheet_text);
            topDivider = itemView.findViewById(R.id.sheet_divider_top);
            bottomDivider = itemView.findViewById(R.id.sheet_divider_bottom);
        }
    }
}
