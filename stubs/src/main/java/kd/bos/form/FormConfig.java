/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form;

/** What the host knows of a form: here only the entity it edits. */
public class FormConfig {
    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
