/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    void refresh();

    void clearSelection();

    ITreeListView getTreeListView();
}
