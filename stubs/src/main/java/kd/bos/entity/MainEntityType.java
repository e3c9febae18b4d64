/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity's main type, read from the metadata files. */
public class MainEntityType extends DynamicObjectType {
    private String appId;
    private String masterIdPropName;
    private String displayName;
    private final Map<String, Object> extras = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMasterIdPropName() {
        return masterIdPropName;
    }

    public void setMasterIdPropName(String masterIdPropName) {
        this.masterIdPropName = masterIdPropName;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    /** The metadata's "dbroute", else the entity's app; every route leads to the one database. */
    @Override
    public String getDBRouteKey() {
        Object route = extras.get("dbroute");
        if (route != null) {
            return route.toString();
        }
        return appId == null ? super.getDBRouteKey() : appId;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }
}
