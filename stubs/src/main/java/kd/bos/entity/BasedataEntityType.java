/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
