/*
 * Turns an upgrade answer into a shown Dialog. show inflates dialog_update, copies its views into
 * the shared AppUpdater's fields and attaches listeners, each given this builder. It then renders
 * the URL as a tappable link and records the dialog on AppUpdater. The views are assigned before
 * any listener is attached, and the dialog is stored before it is shown.
 */
package com.ys.resemble.ui.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ys.resemble.R;
import com.ys.resemble.entity.UpdateEvent;

/**
 * Builds the update dialog for an offered upgrade: fills AppUpdater's views and wires them to the
 * listeners.
 */
class UpdateDialogBuilder {
    /**
     * Every listener made in show is given this builder, so these three are what a listener can
     * reach from it.
     */
    final AppUpdater appUpdater;
    final Context context;
    final Activity activity;

    UpdateDialogBuilder(AppUpdater appUpdater, Context context, Activity activity) {
        this.appUpdater = appUpdater;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Expects event.getResult() to be non-null, as for an offered upgrade; a null result throws
     * NullPointerException at the URL lookup.
     */
    void show(UpdateEvent event) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_update);
        appUpdater.titleText = dialog.findViewById(R.id.titleText);
        appUpdater.updateButton = dialog.findViewById(R.id.updateButton);
        appUpdater.laterText = dialog.findViewById(R.id.laterText);
        appUpdater.secondaryButton = dialog.findViewById(R.id.secondaryButton);
        appUpdater.retryText = dialog.findViewById(R.id.retryText);
        appUpdater.cancelText = dialog.findViewById(R.id.cancelText);
        appUpdater.progressBar = dialog.findViewById(R.id.progressBar);
        appUpdater.progressText = dialog.findViewById(R.id.progressText);
        appUpdater.buttonLayout = dialog.findViewById(R.id.buttonLayout);
        appUpdater.completeView = dialog.findViewById(R.id.completeView);

        appUpdater.updateButton.setOnClickListener(new StoragePermissionClickListener(this, event));
        appUpdater.retryText.setOnClickListener(new StoragePermissionRetryClickListener(this, event));
        // Later and cancel share one listener instance, so both close the dialog the same way.
        DismissClickListener dismiss = new DismissClickListener(this);
        appUpdater.laterText.setOnClickListener(dismiss);
        appUpdater.cancelText.setOnClickListener(dismiss);
        appUpdater.secondaryButton.setOnClickListener(new FeedbackClickListener(this));

        String url = event.getResult().getUrl() == null ? "" : event.getResult().getUrl();
        SpannableString link = new SpannableString(url);
        link.setSpan(new LinkSpan(this, url), 0, url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView urlText = dialog.findViewById(R.id.urlText);
        urlText.setText(link);
        // Without LinkMovementMethod, a tap on the text would not reach the LinkSpan's click.
        urlText.setMovementMethod(LinkMovementMethod.getInstance());

        appUpdater.dialog = dialog;
        dialog.show();
    }
}
