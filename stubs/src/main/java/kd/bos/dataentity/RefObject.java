/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.dataentity;

public class RefObject<T> {
    public T argvalue;

    public RefObject() {
    }

    public RefObject(T value) {
        this.argvalue = value;
    }

    public T getValue() {
        return argvalue;
    }

    public void setValue(T value) {
        this.argvalue = value;
    }
}
