/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** A form's view: its model, parameters, controls' states and what it showed. */
public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void hideLoading();

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options);

    void showForm(FormShowParameter parameter);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void sendFormAction(IFormView view);

    void invokeOperation(String operationKey);

    void invokeOperation(String operationKey, kd.bos.dataentity.OperateOption option);

    void setStatus(kd.bos.bill.OperationStatus status);
}
