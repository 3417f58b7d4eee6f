/*
 * Same permission-then-download flow as StoragePermissionClickListener, used for the retry action.
 * Without WRITE_EXTERNAL_STORAGE it requests both storage permissions with code 1 and does not
 * start the download on that click. With the permission, it starts the download using the event
 * result's URL and force-upgrade flag.
 */
package com.ys.resemble.ui.mine;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ys.resemble.entity.UpdateEvent;
import com.ys.resemble.util.AppUtils;

import me.goldze.mvvmhabit.base.BaseApplication;

class StoragePermissionRetryClickListener implements View.OnClickListener {
    final UpdateDialogBuilder builder;
    final UpdateEvent event;

    StoragePermissionRetryClickListener(UpdateDialogBuilder builder, UpdateEvent event) {
        this.builder = builder;
        this.event = event;
    }

    @Override
    public void onClick(View view) {
        // 检查权限状态
        if (ContextCompat.checkSelfPermission(BaseApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 申请存储权限
            ActivityCompat.requestPermissions(builder.activity,
                    builder.appUpdater.permissions, 1);
        } else {
            // 已经拥有权限
            if (!AppUtils.isFastClick()) {
                // Rapid repeat taps are dropped by AppUtils.isFastClick, so a retry cannot start
                // overlapping downloads.
                builder.appUpdater.startDownload(event.getResult().getUrl(), event.getResult().getForce_upgrade());
            }
        }
    }
}
