/*
 * Shows a styled toast with a message and an optional icon, built from the vw_toast layout, using
 * the application instance as context. Every public method ends in showTextWithIcon, and they pass
 * icon 0. When notifications are disabled and AppUtil.isMiui() is false, the toast goes through
 * the ToastCompat queue. Otherwise a system Toast is used, and on API 24 and above its internal
 * handler is replaced by reflection with a wrapper that logs exceptions thrown while handling
 * toast messages instead of letting them escape.
 */
package com.weibo.cd.base.view.toast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.weibo.cd.base.BaseApplication;
import com.weibo.cd.base.R;
import com.weibo.cd.base.util.AppUtil;
import com.weibo.cd.base.util.Logger;
import com.weibo.cd.base.util.UIHelper;

import java.lang.reflect.Field;

/**
 * Style toast.
 */
public class ToastUtil {

    /**
     * Show by resource
     */
    public static void showResource(int text) {
        // text is a string resource id that is resolved through the application instance.
        showText(BaseApplication.instance.getString(text));
    }

    /**
     * Show by string
     */
    public static void showText(CharSequence text) {
        showTextWithIcon(text, 0, Toast.LENGTH_SHORT);
    }

    /**
     * Show with resource and duration
     */
    public static void showResourceWithDuration(int text, int duration) {
        showTextWithIcon(BaseApplication.instance.getString(text), 0, duration);
    }

    /**
     * Show with text and duration
     */
    public static void showTextWithDuration(CharSequence text, int duration) {
        showTextWithIcon(text, 0, duration);
    }

    /**
     * Show the text with icon.
     */
    public static void showTextWithIcon(CharSequence message, int icon, int duration) {
        // Null and empty messages show nothing.
        if (TextUtils.isEmpty(message)) return;
        if (!NotificationManagerCompat.from(BaseApplication.instance).areNotificationsEnabled() && !AppUtil.isMiui()) {
            ToastCompat toast = createCompat(BaseApplication.instance, icon, message);
            // ToastCompat maps the int Toast constants to milliseconds, while the system path
            // below passes the same int straight to Toast.
            toast.setDuration(duration);
            // createCompat has already set the view, which setPosition needs to read the layout
            // direction.
            toast.setPosition(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dpToPx(85));
            toast.enqueue();
        } else {
            View contentView = createView(BaseApplication.instance, icon, message);
            Toast toast = new Toast(BaseApplication.instance);
            toast.setView(contentView);
            toast.setDuration(duration);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dpToPx(85));
            // Done before show so the wrapper is in place for the messages this toast receives
            // afterwards.
            hookToast(toast);
            toast.show();
        }
    }

    private static ToastCompat createCompat(Context context, int icon, CharSequence message) {
        View contentView = createView(context, icon, message);
        ToastCompat toast = new ToastCompat(context);
        toast.setView(contentView);
        return toast;
    }

    private static View createView(Context context, int icon, CharSequence message) {
        View contentView = UIHelper.inflate(context, R.layout.vw_toast);
        TextView textView = contentView.findViewById(R.id.toast_text);
        textView.setText(message);
        ImageView imageView = contentView.findViewById(R.id.toast_icon);
        // Only positive ids show the icon; the convenience methods pass 0, which hides it and
        // removes its space.
        if (icon > 0) {
            imageView.setImageResource(icon);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        return contentView;
    }

    /**
     * Rounds to the nearest pixel for positive input: 85 dp at density 2.75 is 233.75, plus 0.5
     * gives 234.25, and the cast gives 234.
     */
    private static int dpToPx(float dpValue) {
        final float scale = BaseApplication.instance.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The reflected fields are looked up once and cached; hookInstalled becomes true only after
     * both lookups succeed.
     */
    private static boolean hookInstalled = false;
    private static Field toastTnField = null;
    private static Field toastHandlerField = null;

    private static void hookToast(Toast toast) {
        if (!needsHook()) {
            return;
        }
        try {
            if (!hookInstalled) {
                toastTnField = Toast.class.getDeclaredField("mTN");
                toastTnField.setAccessible(true);
                toastHandlerField = toastTnField.getType().getDeclaredField("mHandler");
                toastHandlerField.setAccessible(true);
                hookInstalled = true;
            }
            // Each Toast has its own internal object, so the handler is replaced for every toast
            // even though the fields are cached.
            Object tn = toastTnField.get(toast);
            Handler originHandler = (Handler) toastHandlerField.get(tn);
            toastHandlerField.set(tn, new SafelyHandlerWrapper(originHandler));
        } catch (Exception e) {
            Logger.warn("ToastUtil", "Hook toast exception:" + e);
        }
    }

    /**
     * The no-arg Handler constructor ties the wrapper to the Looper of the thread that calls
     * hookToast.
     */
    private static class SafelyHandlerWrapper extends Handler {

        private Handler target;

        SafelyHandlerWrapper(Handler target) {
            this.target = target;
        }

        @Override
        public void dispatchMessage(Message message) {
            try {
                super.dispatchMessage(message);
            } catch (Exception e) {
                Logger.error("ToastUtil", "Catch system toast exception:" + e);
            }
        }

        @Override
        public void handleMessage(Message message) {
            if (target != null) {
                target.handleMessage(message);
            }
        }

    }

    /**
     * True on API 24 (N) and above; below that, toasts are shown without the wrapper.
     */
    private static boolean needsHook() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }


}
