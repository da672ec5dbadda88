/*
 * Request body reporting one named event, written by Gson as an "events" array holding a single
 * object with the name, a fixed app value and additional_data carrying an optional message. Both
 * constructors build that one-element array, and equals lets callers compare payloads by event
 * names.
 */
package mobi.evraren.veriff.data.api.request.payload;

import com.google.gson.annotations.SerializedName;

public class EventRequestPayload {
    @SerializedName("events")
    private Event[] events;

    public EventRequestPayload(String name) {
        events = new Event[] {new Event(name)};
    }

    public EventRequestPayload(String name, String message) {
        events = new Event[] {new Event(name, message)};
    }

    /**
     * Equality compares event names only, so payloads that differ only in message count as equal.
     * A null or other-typed argument gives false, through the null check or the caught cast
     * failure. hashCode is not overridden.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        try {
            EventRequestPayload payload = (EventRequestPayload) o;
            // The length check runs first so the loop below never indexes past the shorter array;
            // with one event on each side, a single pair of names is compared.
            if (payload.events.length != events.length) {
                return false;
            }
            for (int i = 0 ; i < events.length ; i++) {
                if (!events[i].name.equals(payload.events[i].name)) {
                    return false;
                }
            }
            return true;
        } catch (ClassCastException exc) {
            return false;
        }
    }

    private class Event {
        @SerializedName("name")
        public String name;
        @SerializedName("app")
        public String app;
        @SerializedName("additional_data")
        Additional additional;

        Event(String name) {
            this.name = name;
            this.app = "mobile";
            // The message is null here, and under Gson's default settings null fields are left
            // out, so additional_data is written as an empty object.
            this.additional = new Additional(null);
        }

        Event(String name, String message) {
            this.name = name;
            this.app = "mobile";
            // Same shape as the one-argument constructor, but the message is set, so
            // additional_data carries it.
            this.additional = new Additional(message);
        }

        @Override
        public String toString() {
            return "EventRequestPayload{" +
                    "name='" + name + '\'' +
                    ", additional=" + additional +
                    ", app='" + app + '\'' +
                    '}';
        }

        class Additional {
            @SerializedName("message")
            public String message;

            Additional(String message) {
                this.message = message;
            }

            @Override
            public String toString() {
                return "Additional{" +
                        "message='" + message + '\'' +
                        '}';
            }
        }
    }
}
