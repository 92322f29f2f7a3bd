/*
 * Stand-in for com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
 * (singledateandtimepicker, not served by the registry). A date spinner above a time spinner.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user pick a date and a time of day, to the minute, starting at now. A time before the
 * minimum date is moved up to it.
 */
public class SingleDateAndTimePicker extends LinearLayout {
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private Date minDate;

    public SingleDateAndTimePicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Without a style both pickers take their spinner mode.
        datePicker = new DatePicker(context, null, 0, 0);
        datePicker.setCalendarViewShown(false);
        timePicker = new TimePicker(context, null, 0, 0);
        addView(datePicker);
        addView(timePicker);
        datePicker.setOnDateChangedListener((view, year, month, day) -> keepAfterMinDate());
        timePicker.setOnTimeChangedListener((view, hour, minute) -> keepAfterMinDate());
    }

    /**
     * Earlier days cannot be picked. The minimum is taken to the minute, as the picker shows it.
     */
    public void setMinDate(final Date minDate) {
        this.minDate = new Date(minDate.getTime() / 60000 * 60000);
        datePicker.setMinDate(this.minDate.getTime());
        keepAfterMinDate();
    }

    public Date getDate() {
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
        return calendar.getTime();
    }

    private void keepAfterMinDate() {
        if (minDate != null && getDate().before(minDate)) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(minDate);
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        }
    }
}
