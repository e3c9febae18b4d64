/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity;

/**
 * App metadata. The stand-in's metadata names each entity's app by one key ("app" in
 * entities.json), used as both the app's number and its id.
 */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return appNumber == null ? null : new AppInfo(appNumber, appNumber);
    }
}
