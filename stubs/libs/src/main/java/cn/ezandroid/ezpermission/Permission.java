// Stand-in for EZPermission (cn.ezandroid.ezpermission) in this project: a group of Android permissions, available when all are granted.
package cn.ezandroid.ezpermission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class Permission {
    public static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final String[] permissions;

    public Permission(String... permissions) { this.permissions = permissions; }
    public String[] getPermissions() { return permissions; }

    public boolean available(Context context) {
        for (String p : permissions) {
            if (context.checkPermission(p, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) { return false; }
        }
        return true;
    }
}
