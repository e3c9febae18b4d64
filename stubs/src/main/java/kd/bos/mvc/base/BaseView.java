/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.cache.PageCache;
import kd.host.Forms;

/**
 * A form's view in the stand-in: its parameters, model, plug-ins, page cache, controls and their
 * states, and what it showed (notifications, confirmations, opened forms, returned data, closed).
 */
public class BaseView implements IFormView {
    private final FormShowParameter parameter;
    private final PageCache pageCache;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<Object>> listeners = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<Confirmation> confirmations = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    protected IDataModel model;
    private Object returnData;
    private boolean returned;
    private boolean closed;

    public BaseView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.pageCache = new PageCache(parameter.getPageId());
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model == null ? parameter.getFormId() : model.getDataEntityType().getName();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The control of a key, made on first use by the key's kind or the model field of that name. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        String k = key.toLowerCase();
        Control control = controls.get(k);
        if (control == null) {
            control = newControl(k);
            control.setKey(key);
            control.setView(this);
            controls.put(k, control);
        }
        return (T) control;
    }

    protected Control newControl(String key) {
        if (key.contains("treeview")) {
            return new TreeView();
        }
        if (key.equals("billlistap")) {
            return new BillList();
        }
        if (key.equals("filtercontainerap")) {
            return new FilterContainer();
        }
        if (key.contains("filtergrid")) {
            return new FilterGrid();
        }
        if (key.startsWith("search")) {
            return new Search();
        }
        IDataEntityProperty p = model == null ? null : model.getDataEntityType().getProperties().get(key);
        if (p instanceof ParentBasedataProp) {
            return new ParentBasedataEdit();
        }
        if (p instanceof DynamicComplexProperty) {
            return "bos_org".equals(((DynamicComplexProperty) p).getBaseEntityId()) ? new OrgEdit() : new BasedataEdit();
        }
        return p == null ? new Control() : new FieldEdit();
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public void addListeners(String kind, Object listener, String... keys) {
        for (String key : keys) {
            List<Object> list = listeners.computeIfAbsent(kind + "/" + key.toLowerCase(), x -> new ArrayList<>());
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public List<Object> getListeners(String kind, String key) {
        return listeners.getOrDefault(kind + "/" + key.toLowerCase(), new ArrayList<>());
    }

    /**
     * Only IPageCache is served in this stub, and any other service type gives null, whereas the
     * platform view also serves other services.
     */
    @Override
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? type.cast(pageCache) : null;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    /**
     * The row is ignored in this stub: the keys are enabled or disabled for the whole form, unlike
     * the platform, where this overload acts on that entry row only.
     */
    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        setEnable(value, keys);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public Map<String, Boolean> getEnable() {
        return enable;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    /**
     * These notifications are only recorded in a list with a kind prefix, not shown to a user as
     * the platform does.
     */
    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    /** Takes away the page's loading mask (noted among what the page showed). */
    @Override
    public void hideLoading() {
        notifications.add("hideLoading");
    }

    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmations.add(new Confirmation(message, options, listener == null ? null : listener.getCallBackId()));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    public List<Confirmation> getConfirmations() {
        return confirmations;
    }

    /** Asks the host to open a form; it opens once the current action is done, with this page as its parent. */
    @Override
    public void showForm(FormShowParameter p) {
        if (p.getParentPageId() == null) {
            p.setParentPageId(getPageId());
        }
        if (p.getPageId() == null) {
            p.setPageId(Forms.newPageId());
        }
        shownForms.add(p);
        Forms.later(() -> Forms.open(p));
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public IFormView getParentView() {
        return Forms.view(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.view(pageId);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        returned = true;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isReturned() {
        return returned;
    }

    /** Closes the form unless a plug-in's beforeClosed cancels; the opener then gets closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        Forms.later(() -> Forms.closed(this));
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Empty in this stub, so nothing reaches a page, whereas the platform pushes the model's
     * current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    /**
     * Empty in this stub, whereas the platform sends the given view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void invokeOperation(String operationKey) {
        invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public void invokeOperation(String operationKey, OperateOption option) {
        Forms.operate(this, operationKey, operationKey, option);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    /** Fires an event to every plug-in of the form. */
    public void fire(java.util.function.Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public EventObject event() {
        return new EventObject(this);
    }

    /** A confirmation the form showed: its text, buttons, callback id and the answer once given. */
    public static class Confirmation {
        private final String message;
        private final MessageBoxOptions options;
        private final String callBackId;
        private String answer;

        public Confirmation(String message, MessageBoxOptions options, String callBackId) {
            this.message = message;
            this.options = options;
            this.callBackId = callBackId;
        }

        public String getMessage() {
            return message;
        }

        public MessageBoxOptions getOptions() {
            return options;
        }

        public String getCallBackId() {
            return callBackId;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }
    }
}
