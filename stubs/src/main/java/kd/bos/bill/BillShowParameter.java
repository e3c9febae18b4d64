/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** A bill or base-data form's parameters: the record it shows. */
public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
