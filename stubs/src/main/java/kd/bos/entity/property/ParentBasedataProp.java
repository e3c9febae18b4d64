/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.property;

/** The tree parent of a tree entity, with the delimiter of its long numbers. */
public class ParentBasedataProp extends BasedataProp {
    private final String longNumberDLM;

    public ParentBasedataProp(String name, String baseEntityId, String alias, String longNumberDLM) {
        super(name, baseEntityId, alias);
        this.longNumberDLM = longNumberDLM;
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
