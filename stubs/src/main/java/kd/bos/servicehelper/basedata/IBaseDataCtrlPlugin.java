/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

/** A base-data control plug-in of an entity: objections to giving the leaf data ids their first child (data id to reason). */
public interface IBaseDataCtrlPlugin {
    Map<Long, String> checkBeforeAddSubData(String entity, List<Long> dataIds);
}
