/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.bec.api;

import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

/** A subscriber of the business-event centre; the host delivers each event to the one registered for it. */
public interface IEventServicePlugin {
    default Object handleEvent(KDBizEvent evt) {
        return null;
    }

    default Object compensateEvent(KDBizEvent evt) {
        return null;
    }

    default Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        return null;
    }

    default Map<String, String> buildBillUrl(KDBizEvent evt) {
        return null;
    }
}
