/*
 * Hides or toggles the soft keyboard, and clears view references that InputMethodManager keeps in
 * private fields.
 */
package com.weibo.cd.base.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Field;

public class InputMethodUtil {

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // A focused view is needed to supply a window token; with nothing focused, nothing is
            // hidden. HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
            if (imm != null && imm.isActive() && activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                 if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void toggleKeyboard(EditText edt) {
        try {
            InputMethodManager imm = (InputMethodManager) edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The EditText only supplies the context; toggleSoftInput shows the keyboard when
                // it is hidden and hides it when it is shown.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the InputMethodManager's references to views that belong to the given context,
     * so that the context is not leaked after it is destroyed.
     *
     * @param context context for getting the IMM and whose views are released
     */
    public static void fixInputMethodLeak(Context context) {

        if (context == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            return;
        }

        // These private fields are read by reflection. If a name is absent on the running
        // platform, getDeclaredField throws and the Throwable catch ends the loop, leaving later
        // fields untouched.
        String[] fields = new String[]{"mCurRootView", "mServedView", "mNextServedView", "mLastSrvView"};
        try {
            for (String fieldVar : fields) {
                Field field = inputMethodManager.getClass().getDeclaredField(fieldVar);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                Object fieldObject = field.get(inputMethodManager);
                if (fieldObject == null) {
                    continue;
                }
                // Values that are not views are skipped.
                if (fieldObject instanceof View) {
                    View rootView = (View) fieldObject;
                    // Stops at the first field whose view belongs to another context, so later
                    // fields are not checked; only views of the given context are cleared.
                    if (rootView.getContext() != context) {
                        return;
                    }
                    field.set(inputMethodManager, null);
                }
            }
        } catch (Throwable ignored) {
        }
    }

}
