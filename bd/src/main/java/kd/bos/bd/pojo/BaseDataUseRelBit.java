package kd.bos.bd.pojo;

import org.roaringbitmap.RoaringBitmap;

/**
 * 组织使用关系位图：一个组织可使用的基础资料位图索引。
 * The bitmap is changed in place by its users and written back by BaseDataUseRelUpdateEngine.
 */
public class BaseDataUseRelBit {
    private final String entity;
    private final Long orgId;
    private final RoaringBitmap bit;
    /** The org already has a row in the bitmap table. */
    private final boolean stored;

    public BaseDataUseRelBit(String entity, Long orgId, RoaringBitmap bit, boolean stored) {
        this.entity = entity;
        this.orgId = orgId;
        this.bit = bit;
        this.stored = stored;
    }

    public String getEntity() {
        return entity;
    }

    public Long getOrgId() {
        return orgId;
    }

    public RoaringBitmap getBit() {
        return bit;
    }

    public boolean isStored() {
        return stored;
    }
}
