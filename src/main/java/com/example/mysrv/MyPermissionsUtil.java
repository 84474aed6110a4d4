/*
 * Asks the user only for those of the given runtime permissions the activity does not hold yet,
 * all under the caller's request code. permissions_storage holds the external storage read and
 * write pair, which callers can pass as the permissions argument.
 */
package com.example.mysrv;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MyPermissionsUtil {

    public static String[] permissions_storage = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // 申请还没有得到的权限
    public void checkPermissions(Activity activity, String[] permissions, int requestCode) {
        // Each permission is checked on its own, so a partly granted set asks only for what is
        // still missing.
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When every permission is already granted, requestPermissions is not called, so no result
        // callback comes back for requestCode.
        if (missing.size() > 0) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }
}
