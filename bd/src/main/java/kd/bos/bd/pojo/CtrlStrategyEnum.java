/*
 * Control strategies keyed by the one-character codes "1" to "7", plus NONE with an empty code,
 * which serves as the lookup fallback.
 */
package kd.bos.bd.pojo;

/**
 * 基础资料管控策略
 */
public enum CtrlStrategyEnum {

    GRADUALLY_ASSIGN("1", "逐级分配"),

    FREE_ASSIGN("2", "自由分配"),

    ASSIGN("3", "分配型"),

    FREE("4", "自由型"),

    GLOBAL_SHARE("5", "全局共享"),

    CU_SHARE("6", "管控范围内共享"),

    PRIVATE("7", "私有型"),

    /**
     * 未知或未设置的策略：查找不到时返回它，不返回null
     */
    NONE("", "");

    private final String value;

    private final String description;

    CtrlStrategyEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 按策略编码查找，编码为空或未知时返回 NONE
     */
    public static CtrlStrategyEnum getEnum(String value) {
        for (CtrlStrategyEnum strategy : values()) {
            // The constant's code is the receiver, so a null argument matches nothing and yields
            // NONE, while "" matches NONE itself. For example, "5" returns GLOBAL_SHARE.
            if (strategy.value.equals(value)) {
                return strategy;
            }
        }
        return NONE;
    }
}
