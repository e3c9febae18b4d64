/*
 * Lists where a control-log operation came from. getValue gives the one-character code for each
 * source, and OTHER ("0") stands for an unset source.
 */
package kd.bos.bd.log.enums;

/**
 * 管控日志的操作来源
 */
public enum BDCtrlOperateSource {

    /**
     * 其他（未设置来源时）
     */
    OTHER("0"),

    /**
     * 接口操作
     */
    INTERFACE_OP("1"),

    /**
     * 引入
     */
    EXCEL_IMPORT("2"),

    /**
     * 自动分配
     */
    AUTO_ASSIGN("3");

    private final String value;

    BDCtrlOperateSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
