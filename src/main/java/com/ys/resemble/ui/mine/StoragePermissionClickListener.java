/*
 * Gates the update download behind storage permission. When WRITE_EXTERNAL_STORAGE is missing, a
 * click only asks for both storage permissions with request code 1, and a later click, once
 * permission is granted, starts the download. With permission held, the download URL and force
 * flag come from the event's result.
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

class StoragePermissionClickListener implements View.OnClickListener {
    final UpdateDialogBuilder builder;
    final UpdateEvent event;

    StoragePermissionClickListener(UpdateDialogBuilder builder, UpdateEvent event) {
        this.builder = builder;
        this.event = event;
    }

    @Override
    public void onClick(View view) {
        if (ContextCompat.checkSelfPermission(BaseApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 申请存储权限
            ActivityCompat.requestPermissions(builder.activity,
                    builder.appUpdater.permissions, 1);
        } else {
            // 已经拥有权限
            if (!AppUtils.isFastClick()) {
                // AppUtils.isFastClick filters out rapid repeat clicks, so one tap starts only one
                // download.
                builder.appUpdater.startDownload(event.getResult().getUrl(), event.getResult().getForce_upgrade());
            }
        }
    }
}
