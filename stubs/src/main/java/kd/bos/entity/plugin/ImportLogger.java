/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The log of one import: totals and the messages of failed rows by row number. */
public class ImportLogger {
    private int total;
    private int failed;
    private Map<Integer, List<ImportLog>> logCache = new HashMap<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public static class ImportLog {
        private final String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public String toString() {
            return msg;
        }
    }
}
