/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;

/** A form plug-in as the host drives it. */
public interface IFormPlugin {
    void setView(IFormView view);

    void setPluginName(String name);

    String getPluginName();

    void initialize();

    void registerListener(EventObject e);

    void preOpenForm(PreOpenFormEventArgs e);
}
