/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final SearchClickEvent searchClickEvent;
    private final List<Long> selectMainOrgIds;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent, List<Long> selectMainOrgIds) {
        super(source);
        this.searchClickEvent = searchClickEvent;
        this.selectMainOrgIds = selectMainOrgIds;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
