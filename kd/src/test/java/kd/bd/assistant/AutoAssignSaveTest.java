/*
 * Saving a new auto-assign plan whose number is already stored for the same entityId fails the
 * whole result with one message. Resaving the stored plan by id succeeds, and the same number
 * succeeds for another entityId.
 */
package kd.bd.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class AutoAssignSaveTest extends OperationTestBase {

    @Test
    void newPlanWithStoredNumberIsCancelledAndTheStoredPlanResaves() {
        seed("{\"bd_autoassign\":[{\"id\":100,\"number\":\"AP001\",\"name\":\"方案\",\"entityId\":\"bd_material\"}]}");
        OperationResult result = run("save", "bd_autoassign", "[{\"number\":\"AP001\",\"name\":\"新方案\",\"entityId\":\"bd_material\"}]");
        assertFalse(result.isSuccess());
        assertEquals("编码已存在。", result.getMessage());
        assertTrue(run("save", "bd_autoassign", "[{\"id\":100,\"name\":\"改名\"}]").isSuccess());
        assertTrue(run("save", "bd_autoassign", "[{\"number\":\"AP001\",\"name\":\"别的实体\",\"entityId\":\"bd_customer\"}]").isSuccess());
    }
}
