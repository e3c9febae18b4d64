/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.host.Host;
import kd.host.Registry;
import kd.host.Store;

/**
 * The business-event centre: a triggered event is kept as a host_bizevent row (so a scenario can
 * read it back) and delivered in-process to the subscribers registered for its number
 * ("subscribers" in plugins.json).
 */
public class EventServiceHelper {
    public static void triggerEventSubscribe(String eventNumber, String source) {
        JSONObject row = new JSONObject();
        row.put("number", eventNumber);
        row.put("source", source);
        Store.save(Host.object("host_bizevent", row));
        for (IEventServicePlugin subscriber : Registry.instances(IEventServicePlugin.class, "subscribers", eventNumber)) {
            subscriber.handleEvent(new KDBizEvent(eventNumber, source));
        }
    }
}
