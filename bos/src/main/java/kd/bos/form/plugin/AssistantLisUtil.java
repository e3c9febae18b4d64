/*
 * Static helpers for assistant data list plugins. They resolve an app id and use it to check a
 * user's permission or to list permitted orgs. They pick a create org for a tree list, tell
 * whether a group is group-controlled, and find the top org of an org view. They also work out
 * which group and which use orgs a list was opened for. Group resolution reads custom parameters
 * and then walks the list's QFilters, querying group ids for any group numbers it finds. Use-org
 * resolution falls through list parameters and then the parent view.
 */
package kd.bos.form.plugin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AssistantLisUtil {
	private static final Log LOGGER = LogFactory.getLog(AssistantLisUtil.class);
	private static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
	private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";
	private static final String PARA_ASSISTANT_TYPE_ID = "prop_assistant_type_id";
    private static final String PROP_GROUP = "group";
    private static final String PROP_GROUP_ID = "group.id";
    private static final String PROP_GROUP_NUMBER = "group.number";

	/**
	 * Returns true only when checkPermission yields exactly 1. The app id comes from getAppID, so
	 * it is null when the form carries no app number.
	 */
	public static boolean validateUserPerm(AbstractFormPlugin plugin, String permItem, Long createOrg, String entity) {
		Long userId = RequestContext.get().getCurrUserId();
		String appid = getAppID(entity, plugin);


		return PermissionServiceHelper.checkPermission(userId, createOrg, appid, entity, permItem) == 1;
	}
	
	/**
	 * Order of choice: a cached "createOrg" page-cache value, then the login org if it is among
	 * the permitted orgs, then the first permitted org. After that, the login org is used if it
	 * appears in getAllOrg("16"), otherwise that list's first entry. This method reads the cache
	 * but never writes it.
	 */
	public static String getCreateOrg(StandardTreeListPlugin plugin) {
		String createOrg = (String) plugin.getPageCache().get("createOrg");
		if (createOrg != null) {
			return createOrg;
		}
		
		List<Long> hasPermOrgs = getAssistantQueryPermissionOrgId(plugin);

		String defaultOrg = String.valueOf(RequestContext.get().getOrgId());
		if ((!CollectionUtils.isEmpty(hasPermOrgs)) && StringUtils.isBlank(createOrg)) {
			long longinOrg = RequestContext.get().getOrgId();
			if (hasPermOrgs.contains(longinOrg)) {
				return String.valueOf(longinOrg);
			}
			if (!hasPermOrgs.isEmpty()) {
				return hasPermOrgs.get(0).toString();
			}
		}
		// Reached when no permitted org was found. The list's first entry replaces the login org
		// only when the login org is absent from it.
		List<Long> allOrgId = OrgUnitServiceHelper.getAllOrg("16");
		if (!allOrgId.contains(Long.parseLong(defaultOrg))) {
			return allOrgId.get(0).toString();
		}
		return defaultOrg;
	}

	/**
	 * Lists the orgs the current user holds the given permission item on for the assistant data
	 * detail entity, within the app resolved from the plugin's view.
	 */
	public static List<Long> getAssistantQueryPermissionOrgId(StandardTreeListPlugin plugin) {
		long userId = RequestContext.get().getCurrUserId();
		String appid = getAppID(ASSISTANT_DATA_ENTITYID, plugin);

		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userId), appid, ASSISTANT_DATA_ENTITYID, "47150e89000000ac");

		return result.getHasPermOrgs();
	}

	/**
	 * Returns false when no group is loaded for the id; otherwise true only when the
	 * isgroupcontrol field's string value is exactly "true".
	 */
	public static boolean isGroupControl(long assistantGroupId) {
		DynamicObject groupDynamicObject = BusinessDataServiceHelper.loadSingle(assistantGroupId, ENTITY_ASSISTANT_GROUP);
		if (groupDynamicObject != null) {
			String isGroupControl =	groupDynamicObject.getString("isgroupcontrol");
			if (StringUtils.isNotEmpty(isGroupControl) && "true".equals(isGroupControl)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the app number on the view's show parameter to an app id. If that lookup throws, it
	 * falls back to the entity metadata's app id. With a blank app number it returns null, and the
	 * entity's app id is not used.
	 */
	private static String getAppID(String entity, AbstractFormPlugin plugin) {
		MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
		String appNumber = plugin.getView().getFormShowParameter().getAppId();
		
		String appid = null;
		if (!StringUtils.isBlank(appNumber)) {
			try {
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception ex) {
				appid = met.getAppId();
			}

		}
		return appid;
	}
	
	
	/**
	 * 根据组织视图id获取视图下最顶层的组织
	 */
	public static Long getRootOrgIdByView(Long viewId) {
		
		OrgTreeParam orgTreeParam = new OrgTreeParam();
		orgTreeParam.setId(0l);
		orgTreeParam.setOrgViewId(viewId);
		
		// A tree parameter with id 0 and the given view asks for that view's root node.
		Map<String , Object> rootNodeMap = OrgUnitServiceHelper.getTreeRootNodeMapById(orgTreeParam);
		
		// An empty or missing root map falls back to the global root org id.
		if(!CollectionUtils.isEmpty(rootNodeMap)) {
			return (Long) rootNodeMap.get("id");
		}
		
		return OrgUnitServiceHelper.getRootOrgId();
	
	}

    /**
     * Precedence: the prop_assistant_type_id custom param, then the "group" custom param, then the
     * list's filters. The result is null when the filters do not name exactly one group.
     */
    static String getGroupId(ListShowParameter parameter) {
        Object group = parameter.getCustomParam(PARA_ASSISTANT_TYPE_ID);
        if (StringUtils.isNotBlank(group)) {
            return group.toString();
        }
        group = parameter.getCustomParam(PROP_GROUP);
        if (StringUtils.isNotBlank(group)) {
            return group.toString();
        }

        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        return parsingGroupFromFilter(filters);
    }

    /**
     * Example: a group.id = 5 filter alone returns "5". Ids {5} plus number "A" returns "5" if "A"
     * maps to id 5, but null if it maps to 7, because the set then holds {5, 7}. More than one id
     * found directly returns null before any query runs.
     */
    private static String parsingGroupFromFilter(List<QFilter> filters) {
        Set<Long> groupIds = new HashSet<>(1);
        Set<String> groupNums = new HashSet<>(1);
        filters.forEach(f -> parsingAttributeValue(f, groupIds, groupNums));
        if (groupIds.size() > 1) {
            return null;
        }
        if (groupNums.isEmpty() && groupIds.size() == 1) {
            return groupIds.iterator().next().toString();
        }
        QFilter[] groupFilters = new QFilter[1];
        groupFilters[0] = new QFilter("number", "in", groupNums);
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = ORM.create().queryDataSet(AssistantLisUtil.class.getName(), ENTITY_ASSISTANT_GROUP, "id", groupFilters)) {
            ds.forEach(r -> groupIds.add(r.getLong("id")));
        }
        return groupIds.size() == 1 ? groupIds.iterator().next().toString() : null;
    }

    @SuppressWarnings("unchecked")
    private static void parsingAttributeValue(QFilter filter, Set<Long> groupIds, Set<String> groupNums) {
        if (null == filter) {
            return;
        }
        String property = filter.getProperty();
        Object value = filter.getValue();
        String cp = filter.getCP();
        // A non-numeric id throws NumberFormatException, which is caught and logged. Values added
        // before the failure stay in the sets.
        try {
            if (PROP_GROUP.equalsIgnoreCase(property) || PROP_GROUP_ID.equalsIgnoreCase(property)) {
                if ("=".equals(cp)) {
                    groupIds.add(Long.valueOf(value.toString()));
                } else if ("in".equals(cp)) {
                    if (value instanceof Iterable) {
                        ((Iterable) value).forEach(i -> groupIds.add(Long.valueOf(i.toString())));
                    } else if (value.getClass().isArray()) {
                        int length = Array.getLength(value);
                        for (int i = 0; i < length; i++) {
                            groupIds.add(Long.valueOf(Array.get(value, i).toString()));
                        }
                    }
                }
            } else if (PROP_GROUP_NUMBER.equalsIgnoreCase(property)) {
                if ("=".equals(cp)) {
                    groupNums.add(value.toString());
                } else if ("in".equals(cp)) {
                    if (value instanceof Iterable) {
                        ((Iterable) value).forEach(i -> groupNums.add(i.toString()));
                    } else if (value.getClass().isArray()) {
                        int length = Array.getLength(value);
                        for (int i = 0; i < length; i++) {
                            groupNums.add(Array.get(value, i).toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("从过滤条件中解析分类ID异常...", e);
        }
        // Nested filters are walked recursively even after a logged error; a null nested filter
        // returns at the top check.
        filter.getNests(true).forEach(f -> parsingAttributeValue(f.getFilter(), groupIds, groupNums));
    }

    /**
     * Precedence: the list's use-org id collection, then its single use-org id, then the parent's
     * "orgId" custom param, then the parent's createorg field. An empty list is returned when none
     * yields a value.
     */
    static List<Long> getUseOrgIds(ListShowParameter listShowParameter, IFormView parentView) {
        List<Long> useOrgIds = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(listShowParameter.getUseOrgIds())) {
            for (Object useOrgIdObj : listShowParameter.getUseOrgIds()) {
                // Each entry goes through its string form, so Integer 100 and "100" both become
                // 100L; a non-numeric entry throws.
                useOrgIds.add(Long.valueOf(String.valueOf(useOrgIdObj)));
            }
            return useOrgIds;
        } else {
            long useOrgId = listShowParameter.getUseOrgId();
            // A single use-org id of 0 counts as not set.
            if (useOrgId != 0) {
                useOrgIds.add(Long.valueOf(useOrgId));
                return useOrgIds;
            }
            Long flexUseOrgId = getUseOrgOnFlex(parentView);
            if (null != flexUseOrgId) {
                useOrgIds.add(flexUseOrgId);
                return useOrgIds;
            }
            Long billUseOrgId = getUseOrgFromParentView(parentView);
            if (null != billUseOrgId) {
                useOrgIds.add(billUseOrgId);
            }
        }
        return useOrgIds;
    }
    
    private static Long getUseOrgOnFlex(IFormView parentView) {
        if (null == parentView) {
            return null;
        }
        FormShowParameter parentFormShowParameter = parentView.getFormShowParameter();
        Object orgId = parentFormShowParameter.getCustomParam("orgId");
        if (Objects.nonNull(orgId)) {
            // The param is parsed from its string form, so a non-numeric value throws
            // NumberFormatException.
            return Long.valueOf(orgId.toString());
        }
        return null;
    }
    
    private static Long getUseOrgFromParentView(IFormView parentView) {
        if (null == parentView) {
            return null;
        }
        // The field map is checked first so getValue is only called when the parent entity
        // actually has a createorg field.
        Map<String, IDataEntityProperty> allFields = (Map<String, IDataEntityProperty>) parentView.getModel().getDataEntityType().getAllFields();
        if (!CollectionUtils.isEmpty(allFields) && allFields.containsKey("createorg")) {
            Object createOrgObj = parentView.getModel().getValue("createorg");
            // A referenced org object gives its id and a raw Long is returned as is; any other
            // value type yields null.
            if (createOrgObj instanceof DynamicObject) {
                return ((DynamicObject) createOrgObj).getLong("id");
            } else if (createOrgObj instanceof Long) {
                return (Long) createOrgObj;
            }
        }
        return null;
    }
	
	
	
	
	
}
