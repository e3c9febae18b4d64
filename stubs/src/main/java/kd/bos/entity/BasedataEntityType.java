/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    /**
     * How the master id is kept: the metadata's "masteridtype" (2 = the master id names another
     * entity's data), else 1 when the entity declares a master id property and 0 when it has none.
     */
    public int getMasteridType() {
        Object type = getExtras().get("masteridtype");
        if (type != null) {
            return Integer.parseInt(type.toString());
        }
        return getMasterIdPropName() == null ? 0 : 1;
    }
}
