/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.org.model;

/** Which org tree is asked for: the node (0 for the root) in a view. */
public class OrgTreeParam {
    private long id;
    private Long orgViewId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }
}
