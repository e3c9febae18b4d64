/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** The properties of a type; names match whatever their case. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public boolean tryGetValue(String name, RefObject<IDataEntityProperty> found) {
        found.setValue(get(name));
        return found.getValue() != null;
    }

    /**
     * This stub ignores onlyDbProperty in this method and the next one. Properties with no column
     * (isDbIgnore) are returned even when the flag is true, whereas the platform leaves them out
     * then.
     */
    public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
        return stream().filter(p -> p instanceof ISimpleProperty).map(p -> (ISimpleProperty) p).collect(Collectors.toList());
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        return stream().filter(p -> p instanceof ICollectionProperty).map(p -> (ICollectionProperty) p).collect(Collectors.toList());
    }
}
