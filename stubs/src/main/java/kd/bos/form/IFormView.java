/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form;

/** A form's view. Placeholder with no members: the forms stand-in owns this type and replaces it. */
public interface IFormView {
}
