/*
 * Saves assistant-data groups and checks that codes and names are refused as duplicates only among
 * groups with the same fbizcloudid, both within the batch and against stored groups.
 */
package kd.bd.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class AssistantGroupTest extends OperationTestBase {

    private static final String ENTITY = "bos_assistantdatagroup";

    @Test
    void repeatsInTheBatchAreRefusedWithinOneCloudOnly() {
        OperationResult result = run("save", ENTITY, "[{\"id\":21,\"number\":\"G05\",\"name\":\"甲\",\"createorg\":100000,\"fbizcloudid\":1},"
            + "{\"id\":22,\"number\":\"G05\",\"name\":\"乙\",\"createorg\":100000,\"fbizcloudid\":1},"
            + "{\"id\":23,\"number\":\"G05\",\"name\":\"丙\",\"createorg\":100000,\"fbizcloudid\":2}]");
        // Rows 21 and 22 share cloud 1 and code G05, and only the later row 22 is reported. Row 23
        // in cloud 2 passes.
        assertEquals(Collections.singletonList("22:G05：组织”总部“存在相同编码的数据。"), messages(result));
    }

    @Test
    void storedCategoriesOfTheCloudAreCompared() {
        OperationResult result = run("save", ENTITY, "[{\"id\":21,\"number\":\"G01\",\"name\":\"尺码2\",\"createorg\":100000,\"fbizcloudid\":1},"
            + "{\"id\":22,\"number\":\"G02\",\"name\":\"尺码\",\"createorg\":100000,\"fbizcloudid\":1},"
            + "{\"id\":23,\"number\":\"G03\",\"name\":\"颜色\",\"createorg\":100000,\"fbizcloudid\":1}]");
        // Row 21 clashes with a stored code and row 22 with a stored name. Row 23 passes.
        assertEquals(java.util.Arrays.asList("21:G01：组织”总部“存在相同编码的数据。", "22:尺码：组织”总部“存在相同名称的数据。"), messages(result));
        // Stored row 10 keeps the name 尺码 on resave, so a row is not compared with itself.
        assertTrue(run("save", ENTITY, "[{\"id\":10,\"name\":\"尺码\"}]").isSuccess());
    }
}
