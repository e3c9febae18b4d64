/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;

/** What an import knows: its rows by file, its loggers by file, its bos_importlog record, its progress. */
public class ImportContext {
    private final Map<String, List<JSONObject>> rowsByUrl = new LinkedHashMap<>();
    private final Map<String, ImportLogger> urlLoggers = new LinkedHashMap<>();
    private final String logId;
    private int progress;

    public ImportContext(String logId) {
        this.logId = logId;
    }

    public Map<String, List<JSONObject>> getRowsByUrl() {
        return rowsByUrl;
    }

    public Map<String, ImportLogger> getUrlLoggers() {
        return urlLoggers;
    }

    public Object getLogId() {
        return logId;
    }

    public void feedbackProgress(int progress, ImportLogger logger, Object data) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
