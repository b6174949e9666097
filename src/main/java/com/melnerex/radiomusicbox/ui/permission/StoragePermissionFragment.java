/*
 * Gives the shared PermissionFragment page the WRITE_EXTERNAL_STORAGE permission, the audio-file
 * icon and the storage description text, making the storage page of the permissions walk-through.
 */
package com.melnerex.radiomusicbox.ui.permission;

import android.Manifest;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.ui.PermissionFragment;

public class StoragePermissionFragment extends PermissionFragment {

    @Override
    public String getPermissionName() {
        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_audio_file;
    }

    @Override
    public int getDescriptionRes() {
        return R.string.permission_storage_description;
    }
}
