/*
 * One org's bitmap change for one entity, held as an ordered list of items. Each item says "add"
 * or "del" and carries its indexes, and the list keeps the order in which the items were added.
 * Both classes are Serializable, so everything they hold must stay serializable.
 */
package kd.bos.bd.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 基础资料使用关系固化消息：一个组织的位图变化（删除哪些索引、新增哪些索引）。
 */
public class BaseDataSolidifyMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entity;
    private final Long orgId;
    /**
     * Sized for two because updateUseRelBits adds at most one del item followed by one add item
     * per org.
     */
    private final List<Item> items = new ArrayList<>(2);

    public BaseDataSolidifyMessage(String entity, Long orgId) {
        this.entity = entity;
        this.orgId = orgId;
    }

    public void add(Item item) {
        items.add(item);
    }

    public String getEntity() {
        return entity;
    }

    public Long getOrgId() {
        return orgId;
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    public String toString() {
        // For entity "e", org 100 and the items del [1, 2] then add [5], this gives "e@100[del[1,
        // 2], add[5]]".
        return entity + "@" + orgId + items;
    }

    /** One change of the org's bitmap: "add" or "del" of the indexes. */
    public static class Item implements Serializable {
        private static final long serialVersionUID = 1L;

        public static final String ADD = "add";
        public static final String DEL = "del";

        private final String type;
        private final int[] indexes;

        public Item(String type, int[] indexes) {
            this.type = type;
            this.indexes = indexes;
        }

        public String getType() {
            return type;
        }

        public int[] getIndexes() {
            return indexes;
        }

        @Override
        public String toString() {
            return type + java.util.Arrays.toString(indexes);
        }
    }
}
