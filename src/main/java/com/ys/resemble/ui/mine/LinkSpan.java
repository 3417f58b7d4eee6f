/*
 * A clickable text span that opens its stored url through BrowserUtils, using the builder's
 * context. It is drawn as a fixed-colour link with no underline.
 */
package com.ys.resemble.ui.mine;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.ys.resemble.util.BrowserUtils;

class LinkSpan extends ClickableSpan {
    final UpdateDialogBuilder builder;
    final String url;

    LinkSpan(UpdateDialogBuilder builder, String url) {
        this.builder = builder;
        this.url = url;
    }

    @Override
    public void onClick(@NonNull View widget) {
        BrowserUtils.openUrl(builder.context, url);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // Overrides the colour the span would otherwise take from the text's link colour.
        ds.setColor(Color.parseColor("#365899")); // 设置链接的颜色
        ds.setUnderlineText(false); // 设置是否显示下划线
    }
}
