/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The base of base-data form plug-ins. */
public class AbstractBasePlugIn extends AbstractFormPlugin {
}
