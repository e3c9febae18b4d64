/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.field;

/** The parent field of a tree base-data form. */
public class ParentBasedataEdit extends BasedataEdit {
}
