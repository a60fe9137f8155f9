// Stand-in for EZPermission (cn.ezandroid.ezpermission) in this project: checks permission groups with the Context's own check and requests missing ones through ProxyActivity.
package cn.ezandroid.ezpermission;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class EZPermission {
    private EZPermission() {}
    public static Builder permissions(Permission... groups) { return new Builder(groups); }

    public static final class Builder {
        private final Permission[] groups;

        private Builder(Permission[] groups) { this.groups = groups; }

        public boolean available(Context context) {
            for (Permission p : groups) {
                if (!p.available(context)) return false;
            }
            return true;
        }

        /** Calls onAllPermissionsGranted at once when nothing is missing, otherwise asks the user first. */
        public void apply(Context context, PermissionCallback callback) {
            List<Permission> missing = new ArrayList<>();
            for (Permission p : groups) {
                if (!p.available(context)) missing.add(p);
            }
            if (missing.isEmpty()) {
                callback.onAllPermissionsGranted();
            } else {
                ProxyActivity.request(context, missing, callback);
            }
        }
    }
}
