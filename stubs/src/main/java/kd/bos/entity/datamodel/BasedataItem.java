/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.datamodel;

/** A base-data value an import row gives by number or name: the field, the text searched. */
public class BasedataItem {
    private final String entityNumber;
    private final String fieldKey;
    private final String searchValue;

    public BasedataItem(String entityNumber, String fieldKey, String searchValue) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.searchValue = searchValue;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getSearchValue() {
        return searchValue;
    }
}
