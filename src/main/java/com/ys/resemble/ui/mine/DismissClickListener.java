/*
 * Dismisses the AppUpdater's update dialog, reached through the builder, when the attached view is
 * clicked.
 */
package com.ys.resemble.ui.mine;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final UpdateDialogBuilder builder;

    DismissClickListener(UpdateDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View view) {
        builder.appUpdater.dialog.dismiss();
    }
}
