/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** The list's filter panel: the main orgs it has selected. */
public class FilterContainer extends Control {
    private List<Long> selectedMainOrgIds = new ArrayList<>();

    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    public void setSelectedMainOrgIds(List<Long> ids) {
        this.selectedMainOrgIds = new ArrayList<>(ids);
    }

    @Override
    public Object state() {
        return selectedMainOrgIds.isEmpty() ? null : "mainOrgs=" + selectedMainOrgIds;
    }
}
