/*
 * Checks the storage and audio permissions in that fixed order and returns those not granted. An
 * empty list means the walk-through has nothing to show.
 */
package com.melnerex.radiomusicbox.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions that have a page in the permissions walk-through and are not granted yet.
 */
public class PermissionUtils {

    public static List<String> getNecessaryPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        for (String permission : new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }
        return permissions;
    }
}
