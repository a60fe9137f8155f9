/*
 * Shows a dialog without the caller supplying a window. When the top activity is alive, the dialog
 * is hosted in a DialogFragment added to that activity. Otherwise the dialog window's type is set
 * to a toast window or a system alert window, depending on the SDK level, before showing it.
 * Anything thrown along the way is logged and reported as false.
 */
package com.weibo.cd.base.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.weibo.cd.base.BaseActivity;
import com.weibo.cd.base.BaseApplication;
import com.weibo.cd.base.util.Logger;

import java.lang.reflect.Field;

public class DialogUtil {
    /**
     * 在屏幕上显示弹窗
     *
     * @param dialog 弹窗
     * @return 是否显示成功
     */
    public static boolean show(Dialog dialog){
        // 尝试使用activity当成父窗口
        BaseActivity activity = BaseApplication.instance.getTopActivity();
        try {
            if(activity != null && !activity.isFinishing() && !activity.isDestroyedCompat()){
                // The fragment is committed asynchronously, so a true result means the show was
                // scheduled, not that the window is already visible.
                DialogUtil.showInFragment(activity, dialog);
            }
            // 如果activity不可用，且系统版本在4.4以上，则尝试以Toast窗口形式显示
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DialogUtil.showAsToast(dialog);
            }
            // 如果activity不可用，且系统版本在4.4以下，则尝试以SystemAlert形式显示
            else {
                DialogUtil.showAsSystemAlert(dialog);
            }
            return true;
        } catch (Throwable e) {
            Logger.error(e);
        }
        return false;
    }

    /**
     * 使用fragment显示dialog
     * @param activity
     * @param dialog
     */
    private static void showInFragment(Activity activity, Dialog dialog){
        // A fresh fragment wraps the given dialog on every call; onCreateDialog hands back that
        // instance.
        GlobalDialogFragment dialogFragment = new GlobalDialogFragment();
        dialogFragment.dialog = dialog;
        dialogFragment.showFragment(activity.getFragmentManager(), "GlobalDialog");
    }

    /**
     * 使用Toast窗口类型显示dialog
     * @param dialog
     */
    private static void showAsToast(Dialog dialog){
        // The window type must be set before show() adds the window.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        dialog.show();
    }

    /**
     * 使用SystemAlert显示dialog
     * @param dialog
     */
    private static void showAsSystemAlert(Dialog dialog){
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    public static class GlobalDialogFragment extends DialogFragment {

        /**
         * Must be assigned before the transaction runs, because onCreateDialog returns it.
         */
        public Dialog dialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialog;
        }

        public void showFragment(FragmentManager manager, String tag) {
            try {
                // Reflection sets the private flags DialogFragment.show sets, so the fragment
                // treats itself as shown by this call. If a field is missing, a warning is logged
                // and the fragment is still added.
                Field myFragmentField = DialogFragment.class.getDeclaredField("mDismissed");
                myFragmentField.setAccessible(true);
                myFragmentField.set(this, false);

                myFragmentField = DialogFragment.class.getDeclaredField("mShownByMe");
                myFragmentField.setAccessible(true);
                myFragmentField.set(this, true);

            } catch (Exception e) {
                Logger.warn(e);
            }

            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Allowing state loss keeps the commit from throwing after the activity has saved its
            // state.
            ft.commitAllowingStateLoss();
        }
    }
}
