/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

/** An event about records of an entity: which entity, which operation, which record ids. */
public class EntityEvent extends KDBizEvent {
    private String entityNumber;
    private String operation;
    private List<String> businesskeys = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}
