/*
 * Base screen that asks for one runtime permission, with subclasses giving the permission name,
 * icon and description. onCreateView binds the icon, text and grant button. Tapping the button
 * runs requestPermission through the permission library, whose callback fires once
 * onRequestPermissionsResult hands the result to PermissionManager.handleResult. On a grant the
 * button is disabled and relabelled, and a local broadcast is sent. onResume repeats the check, so
 * a permission granted elsewhere also disables the button. setTransitionProgress lets a container
 * slide and fade the icon.
 */
package com.melnerex.radiomusicbox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.util.ImageLoader;

import androidx.core.content.ContextCompat;

import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionManager;
import rebus.permissionutils.PermissionUtils;

public abstract class PermissionFragment extends Fragment implements View.OnClickListener {

    private ImageView icon;
    private TextView description;
    private Button grantButton;

    /**
     * The icon starts 120 dp above its resting place and moves down to a top margin of 0.
     */
    private int startTopMargin = (int) ImageLoader.dpToPx(-120.0F);
    private int endTopMargin = 0;

    public abstract String getPermissionName();

    public abstract int getIconRes();

    public abstract int getDescriptionRes();

    public void requestPermission() {
        PermissionManager request = PermissionManager.with(this);
        request.permission(PermissionEnum.fromManifestPermission(getPermissionName()));
        request.callback((granted, foreverDenied, denied, askAgain) -> {
            // Only a non-empty granted list has an effect; a denial leaves the button enabled for
            // another try.
            if (granted.size() > 0) {
                onPermissionGranted();
                sendPermissionGrantedBroadcast();
            }
        });
        request.ask();
    }

    public boolean hasPermission() {
        return PermissionUtils.isGranted(this.getContext(), PermissionEnum.fromManifestPermission(getPermissionName()));
    }

    @Override
    public void onClick(View view) {
        if (view == grantButton) {
            requestPermission();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the parent's layout params are not applied to the root view.
        View view = inflater.inflate(R.layout.fragment_permission, null);

        bindViews(view);
        setUpViews();

        return view;
    }

    private void bindViews(@NonNull View v) {
        icon = v.findViewById(R.id.ivPermissionIcon);
        description = v.findViewById(R.id.tvPermissionDescription);
        grantButton = v.findViewById(R.id.btnGrantPermission);
    }

    private void setUpViews() {
        icon.setImageResource(getIconRes());
        description.setText(getDescriptionRes());
        grantButton.setOnClickListener(this);
        grantButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.window_background));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The library needs this forwarding to route the result to the callback set in
        // requestPermission.
        PermissionManager.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs in onResume, after onCreateView has bound grantButton, which
        // onPermissionGranted uses.
        if (hasPermission())
            onPermissionGranted();
    }

    public void onPermissionGranted() {
        grantButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.window_background));
        grantButton.setEnabled(false);
        grantButton.setText(R.string.permission_granted);
    }

    private void setIconAlpha(float alpha) {
        // The icon is null until bindViews runs, so transition calls made before the view exists
        // are ignored.
        if (icon != null) {
            icon.setAlpha(alpha);
        }
    }

    private void setIconPosition(float amount) {
        if (icon != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();

            // Interpolates the icon's top margin between the start and end positions
            params.topMargin = startTopMargin + (int) ((endTopMargin - startTopMargin) * amount);
            icon.setLayoutParams(params);
            icon.requestLayout();
        }
    }

    /**
     * The percentage is meant to lie between 0 and 1, because it is used unclamped both as alpha
     * and as the margin fraction. For example, if dpToPx gives -360 px, 0.5 puts the top margin at
     * -180 px and sets alpha to 0.5.
     */
    public void setTransitionProgress(float percentage) {
        setIconPosition(percentage);
        setIconAlpha(percentage);
    }

    public void sendPermissionGrantedBroadcast() {
        // Receivers must register for this exact action string, and LocalBroadcastManager delivers
        // it only inside this app's process.
        Intent intent = new Intent("PERMISSION_GRANTED_BROADCAST");
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }
}
