/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.TreeModel;
import kd.bos.mvc.base.BaseView;
import kd.host.Forms;

/** A list's view: the grid "billlistap" with its rows and selection, and for a tree list its tree. */
public abstract class AbstractListView extends BaseView implements IListView {
    private final String entityId;
    private ITreeListView treeListView;

    protected AbstractListView(FormShowParameter parameter, String entityId) {
        super(parameter);
        this.entityId = entityId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public void setTreeModel(TreeModel treeModel) {
        TreeView treeView = getControl("treeview");
        treeListView = new ITreeListView() {
            @Override
            public TreeModel getTreeModel() {
                return treeModel;
            }

            @Override
            public TreeView getTreeView() {
                return treeView;
            }

            @Override
            public void focusRootNode() {
                treeModel.setCurrentNodeId(treeModel.getRoot().getId());
                treeView.focusNode(treeModel.getRoot());
            }
        };
    }

    @Override
    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }

    /** Loads the rows the list shows, through the list's filter events. */
    @Override
    public void refresh() {
        Forms.loadRows(this);
    }
}
