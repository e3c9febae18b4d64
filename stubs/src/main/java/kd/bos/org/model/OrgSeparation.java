/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.org.model;

/** How org long numbers are separated. */
public class OrgSeparation {
    private final String longNumberSep;

    public OrgSeparation(String longNumberSep) {
        this.longNumberSep = longNumberSep;
    }

    public String getLongNumberSep() {
        return longNumberSep;
    }
}
