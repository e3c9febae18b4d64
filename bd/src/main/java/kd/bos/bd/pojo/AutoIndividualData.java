/*
 * Mutable bean describing how one master data row is personalized in a target org. It holds flags,
 * the original, individual, parent and source ids, bit and source indexes, the number, the
 * DynamicObject itself and two boolean switches. Every field has a plain getter and setter with no
 * checks. Values stay at Java defaults until set: false for the flags, 0 for the two indexes, and
 * null for the ids, number and data.
 */
package kd.bos.bd.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 自动个性化数据：一个主数据在目标组织中的个性化情况。
 */
public class AutoIndividualData {
    private boolean personalized;
    private Long originalId;
    private Long individualId;
    private Long parentId;
    /**
     * Holds the DynamicObject reference as passed, so changes made through it also affect the
     * caller's object.
     */
    private DynamicObject data;
    private boolean leaf;
    /**
     * An unset index reads as 0, which is the same value generateBaseDataBitIndexAndSourceId
     * treats as "no index yet" for the bitindex property.
     */
    private int bitIndex;
    private int srcIndex;
    private Long srcId;
    private String number;
    private boolean graduallyStrategy;
    private boolean updateHierarchy;

    public boolean isPersonalized() {
        return personalized;
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }

    public Long getOriginalId() {
        return originalId;
    }

    public void setOriginalId(Long originalId) {
        this.originalId = originalId;
    }

    public Long getIndividualId() {
        return individualId;
    }

    public void setIndividualId(Long individualId) {
        this.individualId = individualId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getBitIndex() {
        return bitIndex;
    }

    public void setBitIndex(int bitIndex) {
        this.bitIndex = bitIndex;
    }

    public int getSrcIndex() {
        return srcIndex;
    }

    public void setSrcIndex(int srcIndex) {
        this.srcIndex = srcIndex;
    }

    public Long getSrcId() {
        return srcId;
    }

    public void setSrcId(Long srcId) {
        this.srcId = srcId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isGraduallyStrategy() {
        return graduallyStrategy;
    }

    public void setGraduallyStrategy(boolean graduallyStrategy) {
        this.graduallyStrategy = graduallyStrategy;
    }

    public boolean isUpdateHierarchy() {
        return updateHierarchy;
    }

    public void setUpdateHierarchy(boolean updateHierarchy) {
        this.updateHierarchy = updateHierarchy;
    }
}
