// Stand-in for rebus.permissionutils.PermissionManager (PermissionUtils library), which no registry
// here serves: hands the request on to Fragment.requestPermissions.
package rebus.permissionutils;

import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Builds one permission request from a fragment; the fragment hands the answer to handleResult,
 * which calls the callback of the request that is waiting for it.
 */
public class PermissionManager {

    private static final int REQUEST_CODE = 77;

    private static PermissionManager pending;

    private final Fragment fragment;
    private final ArrayList<PermissionEnum> permissions = new ArrayList<>();
    private FullCallback callback;

    private PermissionManager(Fragment fragment) {
        this.fragment = fragment;
    }

    public static PermissionManager with(Fragment fragment) {
        return new PermissionManager(fragment);
    }

    public PermissionManager permission(PermissionEnum permission) {
        permissions.add(permission);
        return this;
    }

    public PermissionManager callback(FullCallback callback) {
        this.callback = callback;
        return this;
    }

    @SuppressWarnings("deprecation")
    public void ask() {
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).toString();
        }
        pending = this;
        fragment.requestPermissions(names, REQUEST_CODE);
    }

    /**
     * Called from the fragment's onRequestPermissionsResult; answers of other requests are ignored.
     */
    public static void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager request = pending;
        if (requestCode != REQUEST_CODE || request == null) {
            return;
        }
        pending = null;
        ArrayList<PermissionEnum> granted = new ArrayList<>();
        ArrayList<PermissionEnum> deniedForever = new ArrayList<>();
        ArrayList<PermissionEnum> denied = new ArrayList<>();
        ArrayList<PermissionEnum> askAgain = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            PermissionEnum permission = PermissionEnum.fromManifestPermission(permissions[i]);
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
                if (request.fragment.shouldShowRequestPermissionRationale(permissions[i])) {
                    askAgain.add(permission);
                } else {
                    deniedForever.add(permission);
                }
            }
        }
        if (request.callback != null) {
            request.callback.result(granted, deniedForever, denied, askAgain);
        }
    }
}
