/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.license.api;

/** The licence service: the stand-in never licenses the single-org management mode. */
public interface ILicenseService {
    boolean isSingleOrgManageMode();
}
