/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** One object of an operation's batch with its index in the batch. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("number");
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public Object getObjectByName(String name) {
        return dataEntity.get(name);
    }

    /** By position in the batch, so sets of a batch's objects iterate in the same order on every run. */
    @Override
    public int hashCode() {
        return dataEntityIndex * 31 + rowIndex;
    }
}
