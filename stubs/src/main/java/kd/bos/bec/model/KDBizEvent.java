/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.bec.model;

/** A business event as the event centre delivers it to a subscriber. */
public class KDBizEvent {
    private String eventNumber;
    private String source;

    public KDBizEvent() {
    }

    public KDBizEvent(String eventNumber, String source) {
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
