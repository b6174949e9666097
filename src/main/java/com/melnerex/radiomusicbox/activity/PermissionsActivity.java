/*
 * Guides the user through a pager with one page per needed permission, and keeps steering them to
 * the first page whose permission is still missing. The list comes from
 * PermissionUtils.getNecessaryPermissions on first start or from the saved bundle after
 * recreation, and onResume appends any newly needed names. refreshState is the shared step run on
 * page change, on resume and on each local "PERMISSION_GRANTED_BROADCAST": it sets the button text
 * to next or done, swaps the pager for the done image once nothing is missing, and shows the
 * button only when the current page's permission is granted. The receiver lives from onCreate to
 * onDestroy.
 */
package com.melnerex.radiomusicbox.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.adapter.PermissionPagerAdapter;
import com.melnerex.radiomusicbox.util.PermissionUtils;
import com.melnerex.radiomusicbox.ui.PermissionFragment;

import rebus.permissionutils.PermissionEnum;

import java.util.ArrayList;

public class PermissionsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Permission names in page order, so index i is also pager page i; the entry
     * "PERMISSION_OVERLAY" is checked through Settings.canDrawOverlays instead of PermissionEnum.
     */
    private ArrayList<String> permissions;

    private ViewPager pager;
    private Button nextButton;
    private ImageView doneImage;

    private PermissionPagerAdapter adapter;

    /**
     * On each grant broadcast, refreshes the button and jumps to the first page still missing; if
     * none remain the page stays put and refreshState has already shown the done image.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshState();

            Integer missingIndex = findFirstMissingPermission();
            if (missingIndex != null) {
                pager.setCurrentItem(missingIndex);
            }
        }
    };

    private void initViews() {
        pager = findViewById(R.id.viewPager);
        nextButton = findViewById(R.id.btnNextFinish);
        doneImage = findViewById(R.id.wellDone);
    }

    /**
     * The button appears only once the permission on the page now shown is granted.
     */
    private void updateNextButton() {
        int position = pager.getCurrentItem();
        String permission = permissions.get(position);
        nextButton.setVisibility(isPermissionGranted(permission) ? View.VISIBLE : View.INVISIBLE);
    }

    // Returns the index of the first permission not yet granted, or null when all are granted
    @TargetApi(VERSION_CODES.M)
    private Integer findFirstMissingPermission() {
        for (int i = 0; i < permissions.size(); i++) {
            String p = permissions.get(i);
            // Below API 23 the overlay entry is never reported missing; e.g. on API 22 with
            // [overlay, camera] and camera denied, this returns 1.
            if (p.equals("PERMISSION_OVERLAY")) {
                if (Build.VERSION.SDK_INT >= VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                    return i;
                }
            }
            else if (!rebus.permissionutils.PermissionUtils.isGranted(this, PermissionEnum.fromManifestPermission(p))) {
                 return i;
            }
        }

        return null;
    }

    @TargetApi(VERSION_CODES.M)
    private boolean isPermissionGranted(String permission) {
        // Overlay counts as granted below API 23, matching the rule in findFirstMissingPermission.
        if (permission.equals("PERMISSION_OVERLAY")) {
            return (Build.VERSION.SDK_INT < VERSION_CODES.M) || Settings.canDrawOverlays(getApplicationContext());
        }
        return rebus.permissionutils.PermissionUtils.isGranted(this, PermissionEnum.fromManifestPermission(permission));
    }

    private void setupPager() {
        nextButton.setOnClickListener(this);

        adapter = new PermissionPagerAdapter(
                permissions,
                getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Cross-fades pages while swiping: at position 2 with offset 0.3, pages 1 and 3 get 0.3
        // and page 2 gets 0.7; only entries that are PermissionFragment instances are updated.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (adapter.fragments.get(position - 1) instanceof PermissionFragment) {
                    ((PermissionFragment) adapter.fragments.get(position - 1)).setTransitionProgress(positionOffset);
                }
                if (adapter.fragments.get(position + 1) instanceof PermissionFragment) {
                    ((PermissionFragment) adapter.fragments.get(position + 1)).setTransitionProgress(positionOffset);
                }
                if (adapter.fragments.get(position) instanceof PermissionFragment) {
                    ((PermissionFragment) adapter.fragments.get(position)).setTransitionProgress(1 - positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                refreshState();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Pages are drawn without a hardware layer while scrolling
        pager.setPageTransformer(false, (view, position) -> view.setLayerType(View.LAYER_TYPE_NONE, null));
    }

    /**
     * updateNextButton runs after the text is chosen so the button's visibility matches the
     * current page.
     */
    private void refreshState() {
        if (findFirstMissingPermission() == null) {
            pager.setVisibility(View.INVISIBLE);
            doneImage.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.done);
        }
        else {
            nextButton.setText(R.string.next);
        }

        updateNextButton();
    }

    @Override
    public void onClick(View v) {
        // With nothing missing the button finishes the activity; otherwise it jumps to the first
        // missing page, which may lie before the current one.
        if (v == nextButton) {
            Integer missingIndex = findFirstMissingPermission();
            if (missingIndex == null) {
                finish();
            }
            else{
                pager.setCurrentItem(missingIndex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissions);

        // Restoring the saved list keeps the page order, including names appended in onResume,
        // stable across recreation.
        if (savedInstanceState != null) {
            permissions = savedInstanceState.getStringArrayList("KEY_NECESSARY_PERMISSIONS");
        }
        else {
            permissions = new ArrayList<>(PermissionUtils.getNecessaryPermissions(this));
        }

        initViews();
        setupPager();

        // Registered here and removed in onDestroy, so broadcasts are also handled while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver,
                new IntentFilter("PERMISSION_GRANTED_BROADCAST"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only names not already present are appended, so existing page indexes stay valid; the
        // adapter is notified only when at least one was added.
        boolean modified = false;
        for (String permission : PermissionUtils.getNecessaryPermissions(this)) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
                if (!modified) {
                    modified = true;
                }
            }
        }

        if (modified) {
            adapter.notifyDataSetChanged();
        }

        refreshState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This key must match the one read in onCreate.
        outState.putStringArrayList("KEY_NECESSARY_PERMISSIONS", permissions);
        super.onSaveInstanceState(outState);
    }
}
