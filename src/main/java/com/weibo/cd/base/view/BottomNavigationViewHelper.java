/*
 * Makes a BottomNavigationView give its items fixed positions with labels always shown, by
 * reaching into its internal menu view.
 */
package com.weibo.cd.base.view;

import android.annotation.SuppressLint;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

/**
 * des: Disables the shifting mode of the bottom navigation items and always shows their labels
 */
public class BottomNavigationViewHelper {

   /**
    * The item-level Material calls below are library-restricted, which is why this lint check is
    * suppressed.
    */
   @SuppressLint("RestrictedApi")
   public static void disableShifting(BottomNavigationView navigationView) {
      // Assumes the menu view is the view's first child and every one of its children is an item
      // view.
      BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt( 0 );
      menuView.setLabelVisibilityMode( LabelVisibilityMode.LABEL_VISIBILITY_LABELED );
      for (int i = 0; i < menuView.getChildCount(); i++) {
         BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt( i );
         itemView.setShifting( false );
         itemView.setLabelVisibilityMode( LabelVisibilityMode.LABEL_VISIBILITY_LABELED );
         // Reapplies each item's checked state from its menu data, so its look is refreshed under
         // the new shifting and label settings.
         itemView.setChecked( itemView.getItemData().isChecked() );
      }
   }
}
