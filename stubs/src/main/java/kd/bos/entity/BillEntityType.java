/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity;

/** An entity with a bill status field: the metadata's "billstatus" names it, else a field named "status". */
public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    public String getBillStatus() {
        Object key = getExtras().get("billstatus");
        if (key != null) {
            return key.toString();
        }
        return getProperties().containsKey("status") ? "status" : null;
    }
}
