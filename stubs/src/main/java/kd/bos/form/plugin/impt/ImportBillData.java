/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One row of an import file, with its index in the file. */
public class ImportBillData {
    private final JSONObject data;
    private final int dataIndex;

    public ImportBillData(JSONObject data, int dataIndex) {
        this.data = data;
        this.dataIndex = dataIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
