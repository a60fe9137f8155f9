/*
 * Overlay that stands in for a content view while data loads, fails or comes back empty, and hides
 * again to reveal it. setState drives everything: each visible state hides the registered content
 * view, picks one of three presentations and shows this view, while STATE_HIDE reverses that. Each
 * presentation uses a caller-supplied custom view when one was added, and otherwise the built-in
 * loading animation, icon, text and retry button inflated in init. Taps on this view or its retry
 * button reach the caller's listener only in the empty and error states.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.airbnb.lottie.LottieAnimationView;
import com.weibo.cd.base.R;
import com.weibo.cd.base.util.UIHelper;

public class ErrorView extends RelativeLayout implements View.OnClickListener {
    private ImageView mRetryButton;
    private ImageView mImageView;
    private LottieAnimationView mLoadingView;
    /**
     * Optional custom views; when set, each one replaces the built-in widgets for its own state.
     */
    private View mProgressView;
    private TextView mTextView;
    /**
     * False only while loading, so taps during loading are ignored; onClick also checks the state
     * itself.
     */
    private boolean mClickEnable = true;
    /**
     * Holds one of the STATE_ constants, and is forced to STATE_HIDE whenever this view is set
     * GONE.
     */
    private int mState = 0;
    /**
     * Caller's listener, stored here rather than registered on the view, because the view's own
     * click handling is onClick below.
     */
    private OnClickListener mOnClickListener;
    /**
     * May stay null; when set it is hidden in every visible state and shown again on STATE_HIDE.
     */
    private View mContentView;
    /**
     * Empty hints make the built-in text fall back to a default string resource.
     */
    private CharSequence mEmptyHint = "";
    private CharSequence mErrorHint = "";
    /**
     * Drawable resource ids; 0, the default, keeps the stock empty icon and shows no error icon.
     */
    private int mEmptyIcon;
    private int mErrorIcon;
    private View mEmptyView;
    private View mErrorView;

    public static final int STATE_HIDE = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_EMPTY = 3;

    public ErrorView(Context context) {
        super(context);

        init(context);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.vw_error_layout, this);

        mLoadingView = findViewById(R.id.error_progress);
        mImageView = findViewById(R.id.error_image);
        mTextView = findViewById(R.id.error_text);
        mRetryButton = findViewById(R.id.error_retry);

        // In the layout editor it shows a sample icon and text and stays visible; at runtime it
        // starts hidden and sends both its own taps and the retry button's to onClick.
        if (isInEditMode()) {
            mImageView.setImageResource(R.drawable.icon_empty);
            mTextView.setText(R.string.load_failed);
        } else {
            mRetryButton.setOnClickListener(this);
            setVisibility(View.GONE);
            // super is called because this class's setOnClickListener only stores the caller's
            // listener.
            super.setOnClickListener(this);
        }
    }

    public void setContentView(View view) {
        // Only the reference is kept; its visibility changes on the next setState call.
        mContentView = view;

    }

    public LottieAnimationView getLoadingView() {
        return mLoadingView;
    }

    public ErrorView withGreyProgress() {
        // Replaces the built-in loading animation with the Lottie asset of this file name.
        mLoadingView.setAnimation("lottie_loading_grey.json");
        return this;
    }

    public CharSequence getText() {
        return mTextView.getText();
    }

    public ErrorView setText(@StringRes int resid) {
        mTextView.setText(resid);
        // The next setState call rewrites both text and visibility, so this lasts only until then.
        mTextView.setVisibility(View.VISIBLE);
        return this;
    }

    public ErrorView setText(CharSequence text) {
        mTextView.setText(text);
        mTextView.setVisibility(View.VISIBLE);
        return this;
    }

    public ErrorView setTextColor(int color) {
        mTextView.setTextColor(color);
        return this;
    }

    public ErrorView setIcon(@DrawableRes int resid) {
        mImageView.setImageResource(resid);
        mImageView.setVisibility(View.VISIBLE);
        return this;
    }

    public ErrorView setIcon(Drawable icon) {
        mImageView.setImageDrawable(icon);
        mImageView.setVisibility(View.VISIBLE);
        return this;
    }

    public ErrorView setEmptyTextHint(@StringRes int emptyHint) {
        // The string is resolved once, here; the stored text is what later empty states show.
        mEmptyHint = getContext().getString(emptyHint);
        return this;
    }

    public ErrorView setErrorTextHint(@StringRes int errorHint) {
        mErrorHint = getContext().getString(errorHint);
        return this;
    }

    public ErrorView setEmptyTextHint(CharSequence emptyHint) {
        mEmptyHint = emptyHint;
        return this;
    }

    public ErrorView setErrorTextHint(CharSequence errorHint) {
        mErrorHint = errorHint;
        return this;
    }

    public ErrorView setEmptyImageHint(@DrawableRes int resId) {
        // Read only when the empty state is next shown without a custom empty view.
        mEmptyIcon = resId;
        return this;
    }

    public ErrorView setErrorImageHint(@DrawableRes int resId) {
        mErrorIcon = resId;
        return this;
    }

    public ErrorView setImageVisibility(int visibility) {
        mImageView.setVisibility(visibility);
        return this;
    }

    public ErrorView setProgressView(int progressView) {
        // Inflated without attaching, then added by the overload below as a new child that fills
        // this layout and draws over the built-in widgets.
        setProgressView(UIHelper.inflate(getContext(), progressView, this, false));
        return this;
    }

    public ErrorView setProgressView(View progressView) {
        mProgressView = progressView;
        addView(progressView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    public ErrorView setEmptyView(int layoutRes) {
        setEmptyView(UIHelper.inflate(getContext(), layoutRes, this, false));
        return this;
    }

    public ErrorView setEmptyView(View view) {
        mEmptyView = view;
        addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    public ErrorView setErrorView(int layoutRes) {
        setErrorView(UIHelper.inflate(getContext(), layoutRes, this, false));
        return this;
    }

    public ErrorView setErrorView(View view) {
        mErrorView = view;
        addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    public boolean isLoading() {
        return mState == STATE_LOADING;
    }

    public int getState() {
        return mState;
    }

    /**
     * Example: setState(STATE_LOADING) hides the content view, turns off taps, shows the progress
     * presentation and makes this view visible; an unknown value such as 7 behaves like
     * STATE_HIDE.
     */
    public ErrorView setState(int state) {
        switch (state) {
            case STATE_ERROR:
                setContentVisible(View.GONE);
                mState = STATE_ERROR;
                mClickEnable = true;
                showErrorView();
                setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                setContentVisible(View.GONE);
                mState = STATE_LOADING;
                mClickEnable = false;
                showProgressView();
                setVisibility(View.VISIBLE);
                break;
            case STATE_EMPTY:
                setContentVisible(View.GONE);
                mState = STATE_EMPTY;
                mClickEnable = true;
                showEmptyView();
                setVisibility(View.VISIBLE);
                break;
            case STATE_HIDE:
            default:
                // This view is hidden before the content view is shown again; setVisibility(GONE)
                // would also set STATE_HIDE by itself.
                mState = STATE_HIDE;
                setVisibility(View.GONE);
                setContentVisible(View.VISIBLE);
                break;
        }

        return this;
    }

    /**
     * Overrides the View method to store the listener only; the view-level listener stays this
     * object, set in init.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while loading or hidden and when no listener is set; v is whichever was
        // tapped, this view or the retry button.
        if (mClickEnable && mOnClickListener != null && (mState == STATE_EMPTY || mState == STATE_ERROR)) {
            mOnClickListener.onClick(v);
        }
    }

    /**
     * Hiding by any path, including outside calls, resets the state so getState and isLoading
     * match what is shown.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.GONE) {
            mState = STATE_HIDE;
        }
        super.setVisibility(visibility);
    }

    /**
     * Does nothing when no content view was registered.
     */
    public void setContentVisible(int visibility) {
        if (mContentView != null) {
            mContentView.setVisibility(visibility);
        }
    }

    private void hideProgressView() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    private void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void hideErrorView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the other custom views first; with a custom progress view every built-in widget is
     * hidden, otherwise the built-in animation plays alone.
     */
    private void showProgressView() {
        hideEmptyView();
        hideErrorView();
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
            mRetryButton.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.playAnimation();
            mTextView.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            mRetryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Built-in empty layout: the set icon or the default one, the hint or the default empty text,
     * and no retry button; the loading animation is paused, hidden and rewound to progress 0.
     */
    private void showEmptyView() {
        hideErrorView();
        hideProgressView();
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRetryButton.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
        } else {
            if (mEmptyIcon > 0) {
                mImageView.setImageResource(mEmptyIcon);
            } else {
                mImageView.setImageResource(R.drawable.icon_empty);
            }
            if (!TextUtils.isEmpty(mEmptyHint)) {
                mTextView.setText(mEmptyHint);
                mTextView.setVisibility(View.VISIBLE);
            } else {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(R.string.empty_text);
            }
            mLoadingView.pauseAnimation();
            mLoadingView.setVisibility(View.GONE);
            mLoadingView.setProgress(0);

            mImageView.setVisibility(View.VISIBLE);
            mRetryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Built-in error layout: an icon only when mErrorIcon is set, the hint or the default failure
     * text, and the retry button, which no other state shows.
     */
    private void showErrorView() {
        hideEmptyView();
        hideProgressView();
        if (mErrorView != null) {
            mErrorView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
            mRetryButton.setVisibility(View.GONE);
        } else {
            if (mErrorIcon > 0) {
                mImageView.setImageResource(mErrorIcon);
                mImageView.setVisibility(View.VISIBLE);
            } else {
                mImageView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mErrorHint)) {
                mTextView.setText(mErrorHint);
                mTextView.setVisibility(View.VISIBLE);
            } else {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(R.string.load_failed);
            }

            mLoadingView.pauseAnimation();
            mLoadingView.setVisibility(View.GONE);
            mLoadingView.setProgress(0);

            mImageView.setVisibility(mErrorIcon > 0 ? View.VISIBLE : View.GONE);
            mRetryButton.setVisibility(View.VISIBLE);
        }
    }
}
