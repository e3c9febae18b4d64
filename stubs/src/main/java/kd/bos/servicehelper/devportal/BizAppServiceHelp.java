/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.devportal;

import kd.bos.entity.MainEntityType;
import kd.host.Meta;

/** Apps of the development portal: a form belongs to the app its entity's metadata names. */
public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        MainEntityType type = Meta.get(formNum);
        return type == null ? null : type.getAppId();
    }
}
