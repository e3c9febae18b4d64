/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The list grid: the rows it shows (by the list's filter) and the selected rows. */
public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final EntryState entryState = new EntryState();
    private List<Map<String, Object>> rows = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setClearSelection(boolean clear) {
        if (clear) {
            selectedRows.clear();
        }
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void select(List<ListSelectedRow> list) {
        selectedRows.clear();
        selectedRows.addAll(list);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void refresh() {
        if (getView() instanceof kd.bos.mvc.list.AbstractListView) {
            ((kd.bos.mvc.list.AbstractListView) getView()).refresh();
        }
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Object state() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("rows", rows);
        s.put("selected", selectedRows.toString());
        return s;
    }

    public static class EntryState {
        private boolean keepPageData = true;

        public boolean isKeepPageData() {
            return keepPageData;
        }

        public void setKeepPageData(boolean keepPageData) {
            this.keepPageData = keepPageData;
        }
    }
}
