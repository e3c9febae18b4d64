/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form;

import kd.bos.entity.MainEntityType;
import kd.host.Meta;

/**
 * Form metadata: a form edits the entity of the same id, or the entity named by the metadata's
 * "form" key of another entity; unknown ids have no form.
 */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        if (formId == null) {
            return null;
        }
        if (Meta.get(formId) != null) {
            return config(Meta.get(formId));
        }
        for (MainEntityType type : Meta.all().values()) {
            if (formId.equals(type.getExtras().get("form"))) {
                return config(type);
            }
        }
        return null;
    }

    private static FormConfig config(MainEntityType type) {
        FormConfig config = new FormConfig(type.getName());
        config.setCaption(type.getDisplayName());
        return config;
    }
}
