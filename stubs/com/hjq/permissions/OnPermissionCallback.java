// Stand-in for the XXPermissions library's callback (not served by a registry): see README.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** The granted part of the request; all tells whether every asked permission was granted. */
    void onGranted(List<String> permissions, boolean all);

    /** The denied part of the request; never tells whether the system will no longer ask. */
    void onDenied(List<String> permissions, boolean never);
}
