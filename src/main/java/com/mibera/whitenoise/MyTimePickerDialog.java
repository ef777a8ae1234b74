/*
 * Dialog with hour and minute number pickers under a title, all drawn in a font loaded from
 * assets. When the set button is pressed, it reports the chosen values to an OnTimeSetListener and
 * closes. The starting hour and minute come from the constructor. A title given before the views
 * exist is stored and applied in onCreate.
 */
package com.mibera.whitenoise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

public class MyTimePickerDialog extends Dialog {

    Context context = null;

    private String title = "";
    private int hour = 0;
    private int minute = 0;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    private OnTimeSetListener callback;

    public MyTimePickerDialog(@NonNull Context context, @NonNull OnTimeSetListener callback, int hour, int minute) {
        // Uses the app's transparent dialog theme.
        super(context, R.style.transparentDialogTheme);

        this.context = context;
        this.callback = callback;

        this.hour = hour;
        this.minute = minute;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context given to the constructor must be an Activity, or this cast throws.
        setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.timer_picker_dlg, null));

        // The font is loaded from assets on every onCreate and applied to every label, picker and
        // button.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Lato-Black.ttf");

        TextView timerTextHr = findViewById(R.id.hr);
        timerTextHr.setTypeface(typeface);

        TextView timerTextMin = findViewById(R.id.min);
        timerTextMin.setTypeface(typeface);

        TextView title = findViewById(R.id.time_picker_title);
        title.setTypeface(typeface);
        title.setText(this.title);

        hourPicker = findViewById(R.id.number_picker_hr);
        hourPicker.setTypeface(typeface);
        hourPicker.setValue(hour);

        minutePicker = findViewById(R.id.number_picker_min);
        minutePicker.setTypeface(typeface);
        minutePicker.setValue(minute);

        Button buttonSet = findViewById(R.id.promptDlgButtonSet);
        buttonSet.setTypeface(typeface);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the values shown by the pickers at the moment of the click,
                // then the dialog closes.
                if (callback != null)
                    callback.onTimeSet(hourPicker.getValue(), minutePicker.getValue());

                dismiss();
            }
        });
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        // Before onCreate the view is not there yet, so only the stored field takes the title.
        // onCreate copies it into the view.
        TextView titleTextView = findViewById(R.id.time_picker_title);
        if (titleTextView != null)
            titleTextView.setText(title);
        this.title = title.toString();
    }
}
