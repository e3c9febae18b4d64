/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.org.model;

public enum OrgTreeBuildType {
    FILL_HIDDEN_PARENT_ALL
}
