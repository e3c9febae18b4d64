/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.orm.query.QFilter;

/**
 * The operation engine: runs the plug-ins and validators registered for an entity's operation in
 * the platform's order, then the operation's standard effect on the objects that passed.
 */
public final class Operations {
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("save", "保存");
        NAMES.put("submit", "提交");
        NAMES.put("audit", "审核");
        NAMES.put("unaudit", "反审核");
        NAMES.put("delete", "删除");
        NAMES.put("enable", "启用");
        NAMES.put("disable", "禁用");
    }

    private Operations() {
    }

    public static OperationResult execute(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        MainEntityType type = Store.type(entity);
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = Registry.instances(AbstractOperationServicePlugIn.class, "operations", entity, operationKey);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.initialize(type, operationKey, opt, result);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(objects);
        addValidators.getValidators().addAll(Registry.instances(AbstractValidator.class, "operations", entity, operationKey));
        plugins.forEach(p -> p.onAddValidators(addValidators));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i], i, 0);
        }
        ValidateContext context = new ValidateContext();
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setValidateContext(context);
            validator.setDataEntities(extended);
            validator.setOption(opt);
            validator.setOperateKey(operationKey);
            validator.setOperationName(NAMES.getOrDefault(operationKey, operationKey));
            validator.setEntityKey(entity);
            validator.initializeConfiguration();
            validator.validate();
        }
        result.setValidateResult(context.getValidateResults());
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity e : extended) {
            if (!context.getValidateResults().getErrorDataIndexs().contains(e.getDataEntityIndex())) {
                valid.add(e);
            }
        }
        result.setSuccess(valid.size() == objects.length);
        if (valid.isEmpty() && objects.length > 0) {
            result.setMessage(result.getAllErrorInfo().get(0).getMessage());
            return result;
        }
        DynamicObject[] passed = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, passed, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
        }
        // a plug-in takes a row out of the operation by removing it from the valid rows; its errors fail the result
        passed = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            // new rows have their ids before the transaction begins; a master id named masterid is the host's to fill
            for (DynamicObject obj : passed) {
                if (type.getAlias() != null && obj.getPkValue() instanceof Number && ((Number) obj.getPkValue()).longValue() == 0L) {
                    obj.set("id", Db.newId());
                }
                if ("masterid".equals(type.getMasterIdPropName()) && obj.getLong("masterid") == 0L) {
                    obj.set("masterid", obj.getPkValue());
                }
            }
        }
        // No database transaction is opened around the begin, standard effect and end steps here,
        // unlike the platform, which runs beginOperationTransaction through
        // endOperationTransaction inside one transaction.
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, passed, valid);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        passed = begin.getDataEntities();
        standardEffect(operationKey, type, passed);
        for (DynamicObject obj : passed) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, passed, valid);
        plugins.forEach(p -> p.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(operationKey, passed, valid);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        if (!result.getAllErrorInfo().isEmpty() && result.getMessage() == null) {
            result.setMessage(result.getAllErrorInfo().get(0).getMessage());
        }
        return result;
    }

    public static OperationResult execute(String operationKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = Store.loadByIds(Store.type(entity), Arrays.asList(pks));
        return execute(operationKey, entity, objects.toArray(new DynamicObject[0]), option);
    }

    private static void standardEffect(String operationKey, MainEntityType type, DynamicObject[] objects) {
        String status = type.getProperties().containsKey("status") ? "status" : null;
        for (DynamicObject obj : objects) {
            switch (operationKey) {
                case "save":
                    if (status != null && (obj.getString(status) == null || obj.getString(status).isEmpty())) {
                        obj.set(status, "A");
                    }
                    treeFields(type, obj);
                    Store.save(obj);
                    break;
                case "submit":
                    setIf(obj, status, "B");
                    Store.save(obj);
                    break;
                case "audit":
                    setIf(obj, status, "C");
                    Store.save(obj);
                    break;
                case "unaudit":
                    setIf(obj, status, "A");
                    Store.save(obj);
                    break;
                case "enable":
                case "disable":
                    setIf(obj, "enable", "enable".equals(operationKey));
                    Store.save(obj);
                    break;
                default:
                    break;
            }
        }
        if ("delete".equals(operationKey)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject obj : objects) {
                ids.add(obj.getPkValue());
            }
            Store.delete(type, ids);
        }
    }

    /** A tree row gets its long number and level from its parent, and is a leaf while no row has it as parent; its parent is no leaf. */
    private static void treeFields(MainEntityType type, DynamicObject obj) {
        IDataEntityProperty isleaf = type.getProperties().get("isleaf");
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof ParentBasedataProp)) {
                continue;
            }
            ParentBasedataProp parentProp = (ParentBasedataProp) p;
            Object parentId = parentProp.getRefId(obj);
            boolean underParent = parentId instanceof Number && ((Number) parentId).longValue() != 0L;
            DynamicObject parent = underParent ? Store.loadReference(parentProp.getBaseEntityId(), parentId) : null;
            String number = obj.getString("number");
            String parentNumber = parent == null ? null : parent.getString("longnumber");
            if (parent != null && (parentNumber == null || parentNumber.isEmpty())) {
                parentNumber = parent.getString("number");
            }
            setIf(obj, "longnumber", parent == null ? number : parentNumber + parentProp.getLongNumberDLM() + number);
            setIf(obj, "level", parent == null ? 1 : parent.getInt("level") + 1);
            setIf(obj, "isleaf", !Store.exists(type.getName(), new QFilter[] {new QFilter(p.getName(), "=", obj.getPkValue())}));
            if (underParent && isleaf != null) {
                Db.exec("UPDATE " + type.getAlias() + " SET " + isleaf.getAlias() + " = '0' WHERE "
                    + type.getPrimaryKey().getAlias() + " = ?", parentId);
            }
        }
    }

    /** Sets the property where the object's type has it. */
    private static void setIf(DynamicObject obj, String property, Object value) {
        if (property != null && obj.getDataEntityType().getProperties().containsKey(property)) {
            obj.set(property, value);
        }
    }
}
