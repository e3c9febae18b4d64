/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
