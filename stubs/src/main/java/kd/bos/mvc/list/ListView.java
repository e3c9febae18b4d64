/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;

public class ListView extends AbstractListView {
    public ListView(FormShowParameter parameter, String entityId) {
        super(parameter, entityId);
    }
}
