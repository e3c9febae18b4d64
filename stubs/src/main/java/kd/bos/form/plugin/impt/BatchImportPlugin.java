/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.Host;

/**
 * The import of rows into an entity: per file, the rows go in batches through beforeSave, and what is
 * left of a batch is saved as rows of the entity.
 */
public class BatchImportPlugin {
    private static final int BATCH_SIZE = 1000;

    protected ImportContext ctx;
    private String entityId;

    public void setContext(ImportContext ctx, String entityId) {
        this.ctx = ctx;
        this.entityId = entityId;
    }

    protected void importData() throws Throwable {
        for (Map.Entry<String, List<JSONObject>> file : ctx.getRowsByUrl().entrySet()) {
            ImportLogger logger = ctx.getUrlLoggers().computeIfAbsent(file.getKey(), k -> new ImportLogger());
            List<JSONObject> rows = file.getValue();
            int batch = isForceBatch() ? BATCH_SIZE : Math.max(rows.size(), 1);
            for (int start = 0; start < rows.size(); start += batch) {
                List<ImportBillData> billDatas = new ArrayList<>();
                for (int i = start; i < Math.min(rows.size(), start + batch); i++) {
                    billDatas.add(new ImportBillData(rows.get(i), i + 1));
                }
                beforeSave(billDatas, logger);
                for (ImportBillData bill : billDatas) {
                    DynamicObject obj = Host.object(entityId, bill.getData());
                    SaveServiceHelper.save(new DynamicObject[] {obj});
                }
            }
            logger.setTotal(rows.size());
        }
    }

    /** Runs the import. */
    public void execute() throws Throwable {
        importData();
    }

    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    protected boolean isForceBatch() {
        return false;
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }
}
