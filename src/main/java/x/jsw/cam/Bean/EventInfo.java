/*
 * Holds an event's title, message and time as three strings, with no checks.
 */
package x.jsw.cam.Bean;

public class EventInfo {
    String message;
    /**
     * Capitalised as Time in the field. getTime and setTime still read and write it directly.
     */
    String Time;
    String title;

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return Time;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTime(String time) {
        Time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
