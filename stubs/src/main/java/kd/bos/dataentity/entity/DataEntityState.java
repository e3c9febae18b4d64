/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Whether an object came from the store, and which properties changed since. */
public class DataEntityState {
    private boolean fromDatabase;
    private final Set<IDataEntityProperty> dirty = new LinkedHashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        return new ArrayList<>(dirty);
    }

    public boolean getDataEntityDirty() {
        return !dirty.isEmpty();
    }

    public void setDirty(IDataEntityProperty property, boolean isDirty) {
        if (isDirty) {
            dirty.add(property);
        } else {
            dirty.remove(property);
        }
    }

    public void setDirty(boolean isDirty) {
        if (!isDirty) {
            dirty.clear();
        }
    }
}
