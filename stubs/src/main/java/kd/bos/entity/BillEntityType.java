/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
