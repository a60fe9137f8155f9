// Stand-in for EZPermission (cn.ezandroid.ezpermission) in this project: a transparent activity that asks the system for the missing permissions and reports the answer to the callback.
package cn.ezandroid.ezpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyActivity extends Activity {
    private static final String KEY_REQUEST = "ezpermission_request";
    private static final SparseArray<Request> REQUESTS = new SparseArray<>();
    private static int lastId;

    private static final class Request {
        final List<Permission> groups;
        final PermissionCallback callback;
        Request(List<Permission> g, PermissionCallback c) { groups = g; callback = c; }
    }

    static synchronized void request(Context context, List<Permission> groups, PermissionCallback callback) {
        int id = ++lastId;
        REQUESTS.put(id, new Request(groups, callback));
        Intent intent = new Intent(context, ProxyActivity.class).putExtra(KEY_REQUEST, id);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra(KEY_REQUEST, 0);
        Request request;
        synchronized (ProxyActivity.class) { request = REQUESTS.get(id); }
        if (request == null) {
            finish();
        } else if (savedInstanceState == null) {
            List<String> names = new ArrayList<>();
            for (Permission p : request.groups) Collections.addAll(names, p.getPermissions());
            requestPermissions(names.toArray(new String[0]), id);
        }
    }

    /** Reports the first group still denied, or success when every group is now granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Request request;
        synchronized (ProxyActivity.class) {
            request = REQUESTS.get(requestCode);
            REQUESTS.remove(requestCode);
        }
        finish();
        if (request == null) return;
        for (Permission group : request.groups) {
            if (!group.available(this)) {
                boolean noLongerPrompted = false;
                for (String p : group.getPermissions()) {
                    noLongerPrompted |= checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
                            && !shouldShowRequestPermissionRationale(p);
                }
                request.callback.onPermissionDenied(group, noLongerPrompted);
                return;
            }
        }
        request.callback.onAllPermissionsGranted();
    }
}
