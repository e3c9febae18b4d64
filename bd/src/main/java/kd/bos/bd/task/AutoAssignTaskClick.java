/*
 * Handles clicks on the auto-assign task in the task center. For an ended task it clears the task,
 * shows a notice and hides the parent view's loading. For a running task whose launching page is
 * gone it shows a notice. Otherwise it opens the task-progress form modally on the parent view.
 */
package kd.bos.bd.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 任务管理中心 - 定时任务所属插件，用于提供进度条页面 所需的跳转
 */
public class AutoAssignTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            getMainView().showMessage(ResManager.loadKDString("任务已经结束。", "AutoAssignTaskClick_0",
                    "bos-bd-business", new Object[0]));
            if (parentView != null) {
                parentView.hideLoading();
            }
        } else {
            if (parentView == null) {
                getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。",
                        "AutoAssignTaskClick_1", "bos-bd-business", new Object[0]));
            } else {
                this.showProgressForm(parentView);
            }
        }
    }

    private void showProgressForm(IFormView view) {
        // Returns early so repeated clicks do not open a second progress form.
        if (isExistProgressForm()) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }

        // The custom params pass the service app id, the job info as JSON and the task id, which
        // the progress form uses to follow this task.
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());

        view.showForm(showParameter);
        // The form action is sent through the main view, and the new page id is stored so the
        // existence check can find it later.
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }
}
