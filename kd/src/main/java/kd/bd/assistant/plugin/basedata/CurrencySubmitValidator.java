/*
 * Checks each currency entry on submit in a fixed order: number, name, amount precision, price
 * precision, then a duplicate lookup through BaseDataUtils.validatorCurrency. Only the first
 * failing check adds a message, so each entry gets at most one.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CurrencySubmitValidator extends AbstractValidator {

    private static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The number value is cast to String, so this field must hold a string or null.
            String number = (String)dataEntity.getObjectByName("number");
            Object nameValue = dataEntity.getObjectByName("name");
            // The name may be any object; its string form is what gets checked.
            String name = nameValue == null ? null : nameValue.toString();
            Object amtprecision = dataEntity.getObjectByName("amtprecision");
            Object priceprecision = dataEntity.getObjectByName("priceprecision");
            // Blank means null or only whitespace after trimming; for example, "  " fails.
            if (number == null || number.trim().equals("")) {
                // 货币代码不允许为空
                this.addMessage(dataEntity,
                    ResManager.loadKDString("货币代码不允许为空！", "CurrencySubmitValidator_0", BOS_BD_OPPLUGIN, new Object[0]));
            } else if (name == null || name.trim().equals("")) {
                this.addMessage(dataEntity,
                    // 名称不允许为空
                    ResManager.loadKDString("名称不允许为空！", "CurrencySubmitValidator_1", BOS_BD_OPPLUGIN, new Object[0]));
            } else if (amtprecision == null) {
                this.addMessage(dataEntity,
                    // 金额精度不允许为空
                    ResManager.loadKDString("金额精度不允许为空！", "CurrencySubmitValidator_2", BOS_BD_OPPLUGIN, new Object[0]));
            } else if (priceprecision == null) {
                this.addMessage(dataEntity,
                    // 单价不允许为空
                    ResManager.loadKDString("单价不允许为空！", "CurrencySubmitValidator_3", BOS_BD_OPPLUGIN, new Object[0]));
            } else {
                // Both values are trimmed before the lookup, so " USD " and "USD" are treated
                // alike; a true result is reported as an existing identical currency.
                if (BaseDataUtils.validatorCurrency(number.trim(), name.trim())) {
                    // 已存在相同币种，请重新输入！
                    this.addMessage(dataEntity,
                        ResManager.loadKDString("已存在相同币种，请重新输入！", "CurrencySubmitValidator_4", BOS_BD_OPPLUGIN, new Object[0]));
                }
            }
        }
    }

}
