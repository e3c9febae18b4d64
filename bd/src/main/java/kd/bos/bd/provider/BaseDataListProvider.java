/*
 * Holds the entity name, organization id and view that a base-data list is opened with, and
 * extends the framework list data provider. Only the organization id can be read or replaced after
 * construction, and isRegisterProperty is overridden to return true.
 */
package kd.bos.bd.provider;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 基础资料单据列表setData数据提供者
 */
public class BaseDataListProvider extends ListDataProvider {

    /**
     * 视图
     */
    private IFormView view;

    /**
     * 组织id
     */
    private Long orgId;
    /**
     * 实体名称
     */
    private String entityId;

    /**
     * 构造函数
     *
     * @param entityId 实体名称
     * @param orgId    组织id
     * @param view     视图
     */
    public BaseDataListProvider(String entityId, Long orgId, IFormView view) {
        this.view = view;
        this.orgId = orgId;
        this.entityId = entityId;
    }

    public BaseDataListProvider(String entityId, Long orgId, IFormView view, List<Long> useOrgIds) {
        this(entityId, orgId, view);
    }

    /**
     * {@link kd.bos.mvc.list.ListDataProvider#isRegisterProperty()}
     */
    @Override
    protected boolean isRegisterProperty() {
        return true;
    }

    /**
     * @deprecated 不再需要通过提供者获取组织
     */
    @Deprecated
    public Long getOrgId() {
        return this.orgId;
    }

    /**
     * 不再需要设置组织及使用组织范围
     */
    @Deprecated
    public void setOrgId(Long orgId) {
        // Replaces the value that getOrgId returns; the entity name and view stay as they were set
        // in the constructor.
        this.orgId = orgId;
    }

    /**
     * 已废弃，不执行任何操作
     */
    @Deprecated
    public void addUseOrgIds(List<Long> useOrgIds) {
        //do nothing
    }
}
