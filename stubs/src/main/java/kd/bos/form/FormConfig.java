/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** What the host knows of a form: the entity it edits and its caption (the entity's). */
public class FormConfig {
    private final String entityTypeId;
    private LocaleString caption;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
