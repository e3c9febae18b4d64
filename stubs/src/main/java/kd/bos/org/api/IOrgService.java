/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {
    /** The orgs above an org in a view (by view number or id), nearest first. */
    List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId);
}
