/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The editor of a model field. */
public class FieldEdit extends Control {
}
