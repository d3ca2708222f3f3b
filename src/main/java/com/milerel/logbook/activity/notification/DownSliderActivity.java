package com.milerel.logbook.activity.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.milerel.logbook.R;
import com.milerel.logbook.util.Debouncer;

/**
 * A banner that slides down from the top with the title and text of one slider message
 * (SliderQueue). A tap or a timeout closes it; the host then shows the next queued message.
 */
public class DownSliderActivity extends AppCompatActivity implements Debouncer.TimeoutListener {

    private final Debouncer timer = new Debouncer(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_slider);
        // A banner at the top; touches elsewhere go to the screen below.
        getWindow().setGravity(Gravity.TOP);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.sliderTitle)).setText(intent.getCharSequenceExtra("com.milerel.logbook.sliderTitle"));
        ((TextView) findViewById(R.id.sliderText)).setText(intent.getCharSequenceExtra("com.milerel.logbook.sliderText"));

        View slider = findViewById(R.id.sliderLayout);
        Animation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        slideDown.setDuration(300);
        slider.startAnimation(slideDown);
        slider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        timer.schedule(6000);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onTimeout(int tag) {
        finish();
    }
}
