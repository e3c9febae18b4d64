/*
 * Immutable row of an auto-assign plan. It holds the ids of the plan entry, its filter condition
 * and the assign org, whether subordinates are included, a remark and a sequence number.
 */
package kd.bos.bd.pojo;

/**
 * 自动分配方案明细：一行分配组织及其筛选方案
 */
public class AutoAssignPlanDetail {

    private final Long id;
    private final Long entryId;
    private final Boolean containSubordinate;
    private final Long filterConditionId;
    private final String remark;
    private final Long assignOrgId;
    private final int seq;

    public AutoAssignPlanDetail(Long id, Long entryId, Boolean containSubordinate, Long filterConditionId, String remark,
                                Long assignOrgId, int seq) {
        this.id = id;
        this.entryId = entryId;
        this.containSubordinate = containSubordinate;
        this.filterConditionId = filterConditionId;
        this.remark = remark;
        this.assignOrgId = assignOrgId;
        this.seq = seq;
    }

    public Long getId() {
        return id;
    }

    public Long getEntryId() {
        return entryId;
    }

    /**
     * The flag is kept as a Boolean, so a null from the constructor reads as false here instead of
     * failing on unboxing.
     */
    public boolean isContainSubordinate() {
        return Boolean.TRUE.equals(containSubordinate);
    }

    public Long getFilterConditionId() {
        return filterConditionId;
    }

    public Long getAssignOrgId() {
        return assignOrgId;
    }
}
