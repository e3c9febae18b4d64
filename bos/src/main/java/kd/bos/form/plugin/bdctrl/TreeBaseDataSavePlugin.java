/*
 * Operation plugin for saving tree-shaped base data. It asks the platform to load parent,
 * longnumber, isleaf and level, and registers a TreeBaseDataSaveValidator keyed to the operated
 * entity. Before the transaction it runs the inherited per-entity hook on each entity that passed
 * validation, and after the transaction it triggers event subscription.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.plugin.bdctrl.op.AbstractBaseDataOpServicePlugin;
import kd.bos.orm.util.CollectionUtils;

/**
 * 树型效验插件.
 * 
 */
public class TreeBaseDataSavePlugin extends AbstractBaseDataOpServicePlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        eventArgs.getFieldKeys().add("parent");
        eventArgs.getFieldKeys().add("longnumber");
        eventArgs.getFieldKeys().add("isleaf");
        eventArgs.getFieldKeys().add("level");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        TreeBaseDataSaveValidator validator = new TreeBaseDataSaveValidator();
        // 操作的实体标识
        validator.setEntityKey(this.billEntityType.getName());
        // 增加了操作校验器插件
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> entities = e.getValidExtDataEntities();
        if (!CollectionUtils.isEmpty(entities)) {
            // Calls the two-argument beforeExecuteOperationTransaction overload from the base
            // class once per valid entity; a null or empty list skips the loop.
            entities.forEach(entity -> beforeExecuteOperationTransaction(e, entity));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {

        // The parent's afterExecuteOperationTransaction is not called here; this override only
        // triggers event subscription.
        this.triggerEventSubscribe();
    }

}
