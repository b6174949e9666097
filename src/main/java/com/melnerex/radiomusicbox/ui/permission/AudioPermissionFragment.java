/*
 * Gives the shared PermissionFragment page the RECORD_AUDIO permission, the voice icon and the
 * audio description text, making the microphone page of the permissions walk-through.
 */
package com.melnerex.radiomusicbox.ui.permission;

import android.Manifest;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.ui.PermissionFragment;

public class AudioPermissionFragment extends PermissionFragment {

    @Override
    public String getPermissionName() {
        return Manifest.permission.RECORD_AUDIO;
    }

    @Override
    public int getIconRes() {
        return R.drawable.voice;
    }

    @Override
    public int getDescriptionRes() {
        return R.string.permission_audio_description;
    }
}
