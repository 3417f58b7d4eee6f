/*
 * When clicked, starts FeedbackActivity from the builder's context with the integer extra "flag"
 * set to 2.
 */
package com.ys.resemble.ui.mine;

import android.content.Intent;
import android.view.View;

import com.ys.resemble.ui.mine.feedback.FeedbackActivity;

class FeedbackClickListener implements View.OnClickListener {
    final UpdateDialogBuilder builder;

    FeedbackClickListener(UpdateDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(builder.context, FeedbackActivity.class);
        intent.putExtra("flag", 2);
        builder.context.startActivity(intent);
    }
}
