// Stand-in for EZPermission (cn.ezandroid.ezpermission) in this project: the result of a permission request.
package cn.ezandroid.ezpermission;

public interface PermissionCallback {
    /** isNoLongerPrompted: the system will not ask again ("don't ask again" was chosen). */
    void onPermissionDenied(Permission deniedPermission, boolean isNoLongerPrompted);

    void onAllPermissionsGranted();
}
