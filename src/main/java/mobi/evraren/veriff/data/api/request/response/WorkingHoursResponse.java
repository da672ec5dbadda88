package mobi.evraren.veriff.data.api.request.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped reply with the video call working hours, one entry per week day; a day the JSON
 * leaves out stays null, which the dialog shows as closed.
 */
public class WorkingHoursResponse implements Serializable {
    @SerializedName("status")
    private String status;

    /**
     * This stays null when the reply has no "workingHours" key, so the getter may return null.
     */
    @SerializedName("workingHours")
    private WorkingHours workingHours;

    public String getStatus() {
        return status;
    }

    public WorkingHours getWorkingHours() {
        return workingHours;
    }

    /**
     * Each field maps the lower-case English day name. A missing day leaves its field null.
     */
    public static class WorkingHours implements Serializable {
        @SerializedName("monday")
        private Day monday;

        @SerializedName("tuesday")
        private Day tuesday;

        @SerializedName("wednesday")
        private Day wednesday;

        @SerializedName("thursday")
        private Day thursday;

        @SerializedName("friday")
        private Day friday;

        @SerializedName("saturday")
        private Day saturday;

        @SerializedName("sunday")
        private Day sunday;

        public Day getMonday() {
            return monday;
        }

        public Day getTuesday() {
            return tuesday;
        }

        public Day getWednesday() {
            return wednesday;
        }

        public Day getThursday() {
            return thursday;
        }

        public Day getFriday() {
            return friday;
        }

        public Day getSaturday() {
            return saturday;
        }

        public Day getSunday() {
            return sunday;
        }
    }

    /**
     * Opening and closing time of one day, as "HH:mm:ss" strings in UTC; equal values mean the day
     * is closed.
     */
    public static class Day implements Serializable {
        /**
         * The start and end strings are kept unparsed. For example, start "09:00:00" with end
         * "09:00:00" marks a closed day.
         */
        @SerializedName("start")
        private String start;

        @SerializedName("end")
        private String end;

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }
    }
}
