/*
 * Submits currencies and checks that blank or missing code, name and precision fields each give
 * exactly one message for their row. A stored currency resubmits, while a new one reusing its code
 * or name is refused.
 */
package kd.bd.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class CurrencySubmitTest extends OperationTestBase {

    @Test
    void blankAndMissingFieldsGetOneMessageEach() {
        // A blank " " counts as empty. Each row misses one field, so the messages map one to one
        // onto rows 1 to 4.
        OperationResult result = run("submit", "bd_currency", "[{\"id\":1,\"number\":\" \",\"name\":\"甲\",\"amtprecision\":2,\"priceprecision\":2},"
            + "{\"id\":2,\"number\":\"A\",\"name\":\" \",\"amtprecision\":2,\"priceprecision\":2},"
            + "{\"id\":3,\"number\":\"B\",\"name\":\"乙\",\"priceprecision\":2},"
            + "{\"id\":4,\"number\":\"C\",\"name\":\"丙\",\"amtprecision\":2}]");
        assertEquals(Arrays.asList("1:货币代码不允许为空！", "2:名称不允许为空！", "3:金额精度不允许为空！", "4:单价不允许为空！"), messages(result));
    }

    @Test
    void savedCurrencyPassesAndAnotherWithItsCodeOrNameIsRefused() {
        seed("{\"bd_currency\":[{\"id\":7,\"number\":\"USD\",\"name\":\"美元\",\"amtprecision\":2,\"priceprecision\":4}]}");
        assertTrue(runIds("submit", "bd_currency", new Object[] {7L}).isSuccess());
        // " USD " matches the stored USD after trimming, and the second row reuses the stored
        // name. Both are refused, and the second message is the duplicate-currency text.
        OperationResult result = run("submit", "bd_currency", "[{\"number\":\" USD \",\"name\":\"美金\",\"amtprecision\":2,\"priceprecision\":4},"
            + "{\"number\":\"US2\",\"name\":\"美元\",\"amtprecision\":2,\"priceprecision\":4}]");
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals("已存在相同币种，请重新输入！", result.getAllErrorInfo().get(1).getMessage());
    }
}
