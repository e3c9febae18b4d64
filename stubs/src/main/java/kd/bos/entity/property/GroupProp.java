/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
    public GroupProp(String name, String baseEntityId, String alias) {
        super(name, baseEntityId, alias);
    }

    /** Whether the tree is reloaded after a group changes; the stand-in always reloads it. */
    public boolean isNeedRefreshTree() {
        return true;
    }
}
