/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.TreeModel;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.AbstractListView;
import kd.host.Operations;

/**
 * The base of tree-list plug-ins: the tree list view and its model, the tree's events, opening a
 * group's form for a node, and the deletion of a group node the user confirmed.
 */
public class StandardTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view instanceof AbstractListView) {
            treeListView = ((AbstractListView) view).getTreeListView();
        }
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public TreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** The form of a tree group for a node: the node id in custom parameter "id", closing back to this plug-in. */
    public BillShowParameter createFormShowParameter(String entityId, String nodeId, String callbackId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", nodeId);
        parameter.setParentPageId(getView().getPageId());
        parameter.setCloseCallBack(new CloseCallBack(this, callbackId));
        return parameter;
    }

    /** A Yes to "group_bar_del" deletes the current group node through the group entity's delete operation. */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (!"group_bar_del".equals(e.getCallBackId()) || e.getResult() != MessageBoxResult.Yes || treeListView == null) {
            return;
        }
        TreeModel model = getTreeModel();
        Object nodeId = model.getCurrentNodeId();
        if (nodeId == null || model.getGroupProp() == null) {
            return;
        }
        OperationResult result = Operations.execute("delete", model.getGroupProp().getBaseEntityId(), new Object[] {nodeId}, null);
        if (!result.isSuccess()) {
            getView().showErrorNotification(result.getMessage());
            return;
        }
        TreeNode node = model.getRoot().getTreeNode(nodeId.toString(), 100);
        if (node != null) {
            TreeNode parent = model.getRoot().getTreeNode(node.getParentid(), 100);
            if (parent != null && parent.getChildren() != null) {
                parent.getChildren().remove(node);
            }
            treeListView.getTreeView().deleteNode(node.getParentid(), node.getId());
            model.setCurrentNodeId(parent == null ? model.getRoot().getId() : parent.getId());
        }
        getView().showSuccessNotification("删除成功。");
        ((AbstractListView) getView()).refresh();
    }
}
