/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.list;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.host.Forms;

/** A tree list's tree: the group property, the root and the current node. */
public class TreeModel {
    private final GroupProp groupProp;
    private final Object view;
    private TreeNode root = new TreeNode("", "root", "");
    private Object currentNodeId;

    public TreeModel(GroupProp groupProp, Object view) {
        this.groupProp = groupProp;
        this.view = view;
    }

    public GroupProp getGroupProp() {
        return groupProp;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** Reloads a node's children: the host asks the plug-ins through refreshNode. */
    public void refreshNode(Object nodeId) {
        Forms.refreshNode((kd.bos.mvc.list.AbstractListView) view, nodeId);
    }
}
