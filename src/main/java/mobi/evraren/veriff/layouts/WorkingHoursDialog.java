package mobi.evraren.veriff.layouts;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.data.api.request.response.WorkingHoursResponse;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.util.Log;

public class WorkingHoursDialog extends Dialog implements View.OnClickListener {
    private static final Log log = Log.getInstance(WorkingHoursDialog.class);

    private TextView daysView;
    private TextView hoursView;
    private Button closeButton;
    private View background;

    /**
     * Constructor for the dialog class
     * @param context Application context
     * @param tintList Defines the buttons tint color
     */
    public WorkingHoursDialog(@NonNull Context context, ColorStateList tintList) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_working_hours);

        daysView = (TextView) findViewById(R.id.dialog_working_hours_days);
        hoursView = (TextView) findViewById(R.id.dialog_working_hours_hours);
        closeButton = (Button) findViewById(R.id.dialog_working_hours_close);
        background = findViewById(R.id.dialog_background);

        // The background color comes from the active session schema; getActiveSessionData never
        // returns null, so this works even with no session set.
        background.setBackgroundColor(Singleton.getInstance(context)
                                               .getActiveSessionData()
                                               .getLibraryArguments()
                                               .getSchema()
                                               .getBackgroundColor());

        // setBackgroundTintList exists only from API 21, so older devices keep the default button
        // tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closeButton.setBackgroundTintList(tintList);
        }

        closeButton.setOnClickListener(this);

        setDayNames();
    }

    /**
     * Fills the days (Monday, Tuesday, etc) with the right working hours from the backend.
     * @param workingHours The backend input for working hours
     */
    public void setWorkingHours(WorkingHoursResponse.WorkingHours workingHours) {

        StringBuilder workingHoursStringBuilder = new StringBuilder();

        // Seven lines in Monday to Sunday order; they must line up one to one with the day names
        // written by setDayNames. A null day shows the "closed" string.
        workingHoursStringBuilder.append(workingHours.getMonday() != null ? formatDay(workingHours.getMonday()) : getContext().getString(R.string.closed))
                                 .append("\n")
                                 .append(workingHours.getTuesday() != null ? formatDay(workingHours.getTuesday()) : getContext().getString(R.string.closed))
                                 .append("\n")
                                 .append(workingHours.getWednesday() != null ? formatDay(workingHours.getWednesday()) : getContext().getString(R.string.closed))
                                 .append("\n")
                                 .append(workingHours.getThursday() != null ? formatDay(workingHours.getThursday()) : getContext().getString(R.string.closed))
                                 .append("\n")
                                 .append(workingHours.getFriday() != null ? formatDay(workingHours.getFriday()) : getContext().getString(R.string.closed))
                                 .append("\n")
                                 .append(workingHours.getSaturday() != null ? formatDay(workingHours.getSaturday()) : getContext().getString(R.string.closed))
                                 .append("\n")
                                 .append(workingHours.getSunday() != null ? formatDay(workingHours.getSunday()) : getContext().getString(R.string.closed));

        hoursView.setText(workingHoursStringBuilder.toString());
    }

    /**
     * Writes ahead of time the names of the day in the user's current language.
     */
    private void setDayNames() {
        // Each name ends with two spaces, which pad it away from the hours column; there is no
        // newline after Sunday, matching the hours text.
        String daysString = getContext().getString(R.string.monday) + "  \n" +
                            getContext().getString(R.string.tuesday) + "  \n" +
                            getContext().getString(R.string.wednesday) + "  \n" +
                            getContext().getString(R.string.thursday) + "  \n" +
                            getContext().getString(R.string.friday) + "  \n" +
                            getContext().getString(R.string.saturday) + "  \n" +
                            getContext().getString(R.string.sunday) + "  ";
        daysView.setText(daysString);
    }

    /**
     * Calls to format the received start and end time of a day of the week into something
     * human readable on the screen
     * @param day The day as supplied by backend
     * @return The formatted String
     */
    private String formatDay(WorkingHoursResponse.Day day) {
        try {
            String startTime = day.getStart();
            String endTime = day.getEnd();

            // Equal start and end means closed that day; the check compares raw strings, so
            // "09:00:00" and "09:00" count as different.
            if (startTime.equals(endTime)) {
                return getContext().getString(R.string.closed);
            } else {
                // Backend times arrive as "HH:mm:ss" in UTC; Locale.ENGLISH keeps parsing
                // independent of the device's digit and locale settings.
                SimpleDateFormat backendTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                backendTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date start = backendTimeFormat.parse(startTime);
                Date end = backendTimeFormat.parse(endTime);

                SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                // Converts with the device zone's offset now, summer time included, e.g. "09:00:00"
                // UTC shows as "11:00" on a UTC+2 device. The parsed times fall on 1 January 1970,
                // and the zone itself would apply that date's offset.
                TimeZone zone = TimeZone.getDefault();
                displayFormat.setTimeZone(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()), zone.getID()));

                return displayFormat.format(start) + " - " + displayFormat.format(end);
            }
        } catch (ParseException e) {
            log.d("Parse exception on date format ", e);
            // Any unparseable time shows "N/A" for that day instead of failing the whole dialog.
            return "N/A";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Will trigger the dismissing of a dialog
     * @param view The calling view
     */
    @Override
    public void onClick(View view) {
        this.dismiss();
    }
}
