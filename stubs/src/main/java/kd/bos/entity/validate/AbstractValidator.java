/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * A validator of an operation. Its messages go to the operation's shared results at once, so
 * getFalseDataEntities also holds what was reported earlier in the same validate().
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateContext validateContext = new ValidateContext();
    private OperateOption option = OperateOption.create();
    private String operateKey;
    private String operationName;
    protected String entityKey;

    public abstract void validate();

    public void initializeConfiguration() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        addMessage(dataEntity, "", message, level);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setTitle(title);
        info.setMessage(content);
        info.setLevel(errorLevel);
        info.setPkValue(dataEntity.getBillPkId());
        info.setDataEntityIndex(dataEntity.getDataEntityIndex());
        validateContext.getValidateResults().getAllErrorInfo().add(info);
        if (errorLevel != ErrorLevel.Warning) {
            validateContext.getValidateResults().getErrorDataIndexs().add(dataEntity.getDataEntityIndex());
        }
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public List<ExtendedDataEntity> getFalseDataEntities() {
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (ExtendedDataEntity e : dataEntities) {
            if (validateContext.getValidateResults().getErrorDataIndexs().contains(e.getDataEntityIndex())) {
                failed.add(e);
            }
        }
        return failed;
    }
}
