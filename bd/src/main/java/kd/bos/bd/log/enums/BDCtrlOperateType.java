/*
 * Control-log operation types. Each has a numeric id from 1 to 7 in declaration order, a lowercase
 * code and a Chinese label. All three values are fixed at declaration and are exposed only through
 * getters, so each constant always reports the same id, code and label.
 */
package kd.bos.bd.log.enums;

/**
 * 管控日志的操作类型，编码对应日志操作类型（bdlog_optype）的编码
 */
public enum BDCtrlOperateType {

    ASSIGN(1L, "assign", "分配"),

    UNASSIGN(2L, "unassign", "取消分配"),

    BDCTRLCHANGE(3L, "bdctrlchange", "管控策略变更"),

    ORGPERMCHANGE(4L, "orgpermchange", "创建组织变更"),

    INDIVIDUATION(5L, "individuation", "个性化"),

    SETCTRLUNIT(6L, "setctrlunit", "设置管控单元"),

    CANCELCTRLUNIT(7L, "cancelctrlunit", "取消管控单元");

    private final Long id;

    private final String number;

    private final String description;

    BDCtrlOperateType(Long id, String number, String description) {
        this.id = id;
        this.number = number;
        this.description = description;
    }

    /**
     * 预置的操作类型（bdlog_optype）主键
     */
    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }
}
