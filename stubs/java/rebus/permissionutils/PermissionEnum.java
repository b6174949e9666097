// Stand-in for rebus.permissionutils.PermissionEnum (PermissionUtils library), which no registry
// here serves: the manifest permissions this app asks for.
package rebus.permissionutils;

import android.Manifest;

/**
 * Only two entries here; the library lists the other runtime permissions as well.
 */
public enum PermissionEnum {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO);

    private final String manifestPermission;

    PermissionEnum(String manifestPermission) {
        this.manifestPermission = manifestPermission;
    }

    /**
     * The entry for a manifest permission string, or null when it is not one of these.
     */
    public static PermissionEnum fromManifestPermission(String value) {
        for (PermissionEnum permission : values()) {
            if (permission.manifestPermission.equals(value)) {
                return permission;
            }
        }
        return null;
    }

    /**
     * The manifest permission string, e.g. "android.permission.RECORD_AUDIO".
     */
    @Override
    public String toString() {
        return manifestPermission;
    }
}
