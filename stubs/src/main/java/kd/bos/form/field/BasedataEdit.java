/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/** A base-data field: the filters its lookup is limited by and its before-lookup listeners. */
public class BasedataEdit extends FieldEdit {
    private QFilter qFilter;
    private List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    @Override
    public Object state() {
        if (qFilter == null && (qFilters == null || qFilters.isEmpty())) {
            return null;
        }
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("filter", qFilter == null ? null : qFilter.toString());
        s.put("filters", qFilters == null ? null : qFilters.toString());
        return s;
    }
}
