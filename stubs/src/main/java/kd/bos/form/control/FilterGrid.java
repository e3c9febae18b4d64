/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/** A condition grid over an entity: the rows the user entered. */
public class FilterGrid extends Control {
    private String entityNumber;
    private final FilterGridState filterGridState = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** Shows a condition, or the given rows (an empty list clears the grid). */
    @SuppressWarnings("unchecked")
    public void SetValue(Object value) {
        FilterCondition condition = new FilterCondition();
        if (value instanceof FilterCondition) {
            condition.getFilterRow().addAll(((FilterCondition) value).getFilterRow());
        } else if (value instanceof List) {
            for (Object row : (List<Object>) value) {
                if (row instanceof SimpleFilterRow) {
                    condition.getFilterRow().add((SimpleFilterRow) row);
                }
            }
        }
        filterGridState.filterCondition = condition;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    @Override
    public Object state() {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(filterGridState.filterCondition);
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
