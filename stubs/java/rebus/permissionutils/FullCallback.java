// Stand-in for rebus.permissionutils.FullCallback (PermissionUtils library), which no registry
// here serves.
package rebus.permissionutils;

import java.util.ArrayList;

/**
 * The answer to a request: the granted permissions, the denied ones (all of them), and the denied
 * ones split into those denied for good and those that may be asked again.
 */
public interface FullCallback {
    void result(ArrayList<PermissionEnum> permissionsGranted, ArrayList<PermissionEnum> permissionsDeniedForever,
                ArrayList<PermissionEnum> permissionsDenied, ArrayList<PermissionEnum> permissionsAskAgain);
}
