/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.list;

import kd.bos.form.control.TreeView;

/** The tree part of a tree list. */
public interface ITreeListView {
    TreeModel getTreeModel();

    TreeView getTreeView();

    void focusRootNode();
}
