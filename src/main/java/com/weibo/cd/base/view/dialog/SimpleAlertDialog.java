/*
 * An alert dialog on top of BaseDialog, built through Builder. Builder gathers a title, one kind
 * of body, two buttons and the cancel flags, and create() writes them all into a new dialog. It
 * fills the container with exactly one body: a custom view first, otherwise a message, otherwise a
 * list. Builder keeps the dialog it last created so that a list click can dismiss it before
 * calling the item listener.
 */
package com.weibo.cd.base.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.StyleRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weibo.cd.base.R;
import com.weibo.cd.base.util.UIHelper;
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport;
import com.weibo.cd.base.view.recycler.RecyclerViewEx;

import java.util.List;

public class SimpleAlertDialog extends BaseDialog {

    public SimpleAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private Context context;
        private int themeResId;

        private CharSequence title;

        private CharSequence message;
        /**
         * This is a field default only; setMessage without a gravity uses left and vertically
         * centered instead.
         */
        private int messageGravity = Gravity.TOP | Gravity.LEFT;

        /**
         * When both are present, adapter takes precedence over items.
         */
        private RecyclerView.Adapter adapter;
        private List<SheetItem> items;
        private RecyclerViewClickSupport.OnItemClickListener itemClickListener;
        /**
         * -1 selects no row; the selected row is shown disabled.
         */
        private int selectedIndex = -1;

        private CharSequence leftButtonText;
        private DialogInterface.OnClickListener leftListener;

        private CharSequence rightButtonText;
        private DialogInterface.OnClickListener rightListener;

        private boolean cancelable = true;
        /**
         * Applied to the dialog in create().
         */
        private boolean canceledOnTouchOutside = false;

        private View customView;
        /**
         * Applied as padding on all four sides of the dialog's container.
         */
        private int customViewPadding;

        /**
         * Set by create(); item clicks dismiss this dialog, which is the most recently created
         * one.
         */
        private SimpleAlertDialog dialog;

        public Builder(Context context, @StyleRes int themeResId) {
            this.themeResId = themeResId;
            this.context = context;
        }

        public Builder(Context context) {
            this(context, R.style.Dialog_Alert);
        }

        public Builder setTitle(int messageId) {
            return setTitle(context.getString(messageId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setCustomView(View view) {
            return setCustomView(view, 0);
        }

        public Builder setCustomView(View view, int padding) {
            customView = view;
            customViewPadding = padding;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getString(messageId));
        }

        public Builder setMessage(int messageId, int gravity) {
            return setMessage(context.getString(messageId), gravity);
        }

        public Builder setMessage(CharSequence msg) {
            return setMessage(msg, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        public Builder setMessage(CharSequence msg, int gravity) {
            message = msg;
            messageGravity = gravity;
            return this;
        }

        public Builder setLeftButton(int buttonTextId) {
            // A null listener falls back to BaseDialog's default, which dismisses.
            return this.setLeftButton(buttonTextId, null);
        }

        public Builder setLeftButton(int buttonTextId, DialogInterface.OnClickListener listener) {
            return this.setLeftButton(context.getString(buttonTextId), listener);
        }

        public Builder setLeftButton(CharSequence text, DialogInterface.OnClickListener listener) {
            leftButtonText = text;
            leftListener = listener;
            return this;
        }

        public Builder setRightButton(int buttonTextId) {
            return this.setRightButton(buttonTextId, null);
        }

        public Builder setRightButton(int buttonTextId, DialogInterface.OnClickListener listener) {
            return this.setRightButton(context.getString(buttonTextId), listener);
        }

        public Builder setRightButton(CharSequence text, DialogInterface.OnClickListener listener) {
            rightButtonText = text;
            rightListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        private void addPaddedView(ViewGroup parent, View v, int padding) {
            // The padding is set on the container itself, replacing any padding it had.
            parent.removeAllViews();
            parent.setPadding(padding, padding, padding, padding);
            parent.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void addListContent(ViewGroup parent) {
            // With neither an adapter nor a non-empty item list, the container is left untouched.
            if (adapter == null && (items == null || items.isEmpty()))
                return;

            RecyclerViewEx listView = createListView();
            listView.setOnItemClickListener((recyclerView, position, v) -> onItemClicked(recyclerView, position, v));
            if (adapter != null) {
                listView.setAdapter(adapter);
            } else if (items != null && !items.isEmpty()) {
                SheetAdapter sheetAdapter = new SheetAdapter(context, items, selectedIndex);
                // With both flags off, dividers appear only between rows.
                sheetAdapter.setShowTopDivider(false);
                sheetAdapter.setShowBottomDivider(false);
                listView.setAdapter(sheetAdapter);
            }
            addPaddedView(parent, listView, 0);
        }

        private void onItemClicked(RecyclerView parent, int position, View v) {
            // The dialog closes first, so the listener runs after dismissal has begun.
            dialog.dismiss();
            if(itemClickListener != null)
                itemClickListener.onItemClick(parent, position, v);
        }

        private RecyclerViewEx createListView() {
            RecyclerViewEx listView = (RecyclerViewEx) UIHelper.inflate(context, R.layout.dialog_sheet);
            listView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            listView.setLayoutManager(layoutManager);
            return listView;
        }

        private void addMessageView(ViewGroup parent) {
            // The message sits in a ScrollView, so long text scrolls inside the dialog.
            ScrollView msgView = (ScrollView) UIHelper.inflate(context, R.layout.dialog_message);
            msgView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView messageTextView = msgView.findViewById(R.id.dialog_text);
            messageTextView.setText(message);
            messageTextView.setGravity(messageGravity);
            addPaddedView(parent, msgView, 0);
        }

        private void addBodyContent(ViewGroup parent) {
            // Only the first matching case is used. For example, a custom view together with a
            // message shows only the custom view.
            if (customView != null) {
                addPaddedView(parent, customView, customViewPadding);
            } else if (!TextUtils.isEmpty(message)) {
                addMessageView(parent);
            } else if (adapter != null || (items != null && !items.isEmpty())) {
                addListContent(parent);
            }
        }

        public SimpleAlertDialog create() {
            // Each call builds a new dialog and replaces the one held for item clicks.
            dialog = new SimpleAlertDialog(context, themeResId);
            // A null title leaves the title hidden when the dialog shows.
            dialog.setTitle(title);
            addBodyContent(dialog.container);
            // A null button text hides that button at show; a null listener makes it dismiss.
            dialog.setLeftButton(leftButtonText, leftListener);
            dialog.setRightButton(rightButtonText, rightListener);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }
    }

    /**
     * Uses the default alert theme.
     */
    public static Builder createBuilder(Context context) {
        return new Builder(context);
    }
}
