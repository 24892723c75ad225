package com.lordenix.nkhelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtils {
    /**
     * Request codes must stay distinct so results can be told apart.
     */
    public static final int CAMERA_PERMISSIONS = 101;
    public static final int EXTERNAL_AND_CAM_PERMISSIONS = 102;
    public static final int PERMISSION_CALL = 103;
    public static final int EXTERNAL_READ_PERMISSIONS = 104;
    public static final int EXTERNAL_WRITE_PERMISSIONS = 100;

    public PermissionUtils() {
    }

    public static boolean isPermissionGranted(Context context, String permissionString) {
        boolean isPermitted = true;
        // Runtime permissions only exist above API 22; older versions grant at install time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int permissionCheck = context.getPackageManager().checkPermission(permissionString, context.getPackageName());
            isPermitted = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        }
        return isPermitted;
    }

    public static void askPermission(AppCompatActivity activity, int requestCode, String... permissions) {
        // requestCode comes back in onRequestPermissionsResult, so pass one of the codes above to
        // match results.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
