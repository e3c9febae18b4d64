package kd.bd.assistant.plugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料工具类
 */
public class BaseDataUtils {

    private static final String CURRENCY_ENTITY = "bd_currency";

    /**
     * Whether the code or the name is already taken by another currency. Only the code and the name
     * are known here, so one stored currency holding exactly this code and this name is taken to be
     * the one being checked; any other currency with the same code or the same name is a duplicate.
     * Stored codes and names are compared trimmed, as the caller trims its own.
     */
    public static boolean validatorCurrency(String number, String name) {
        DynamicObjectCollection currencies = QueryServiceHelper.query(CURRENCY_ENTITY, "id,number,name", null);
        int same = 0;
        for (DynamicObject currency : currencies) {
            boolean sameNumber = number.equals(trim(currency.getString("number")));
            boolean sameName = name.equals(trim(currency.getString("name")));
            if (sameNumber && sameName) {
                same++;
            } else if (sameNumber || sameName) {
                return true;
            }
        }
        return same > 1;
    }

    private static String trim(String text) {
        return text == null ? null : text.trim();
    }
}
