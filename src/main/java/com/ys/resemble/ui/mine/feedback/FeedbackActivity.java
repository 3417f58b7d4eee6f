/*
 * Feedback screen: onCreate only inflates activity_feedback, whose feedbackTitle view the update
 * flow test reads.
 */
package com.ys.resemble.ui.mine.feedback;

import android.app.Activity;
import android.os.Bundle;

import com.ys.resemble.R;

public class FeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }
}
