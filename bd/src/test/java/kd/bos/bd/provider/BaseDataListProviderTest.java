/*
 * Tests that a BaseDataListProvider built for bd_lptest and org 100 returns only the rows passing
 * its filter. It also checks that each row can reach the create org's name and that the provider
 * keeps the org.
 */
package kd.bos.bd.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.host.Host;
import kd.host.Meta;

class BaseDataListProviderTest {

    @Test
    void listBuiltWithItListsTheControlledEntitysRowsAndKeepsItsOrg() {
        Host.reset();
        Meta.register(JSON.parseObject("{\"bd_lptest\": {\"table\": \"t_bd_lptest\", \"kind\": \"basedata\", \"masterid\": \"masterid\","
                + " \"fields\": {\"number\": \"text\", \"name\": \"text\", \"createorg\": \"ref bos_org\", \"masterid\": \"long\","
                + " \"ctrlstrategy\": \"text\", \"enable\": \"bool\"}}}"));
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 100}"));
        Host.seed(JSON.parseObject("{\"bos_org\": [{\"id\": 100, \"number\": \"O100\", \"name\": \"总部\"}],"
                + " \"bd_lptest\": [{\"id\": 1, \"number\": \"A\", \"createorg\": 100, \"enable\": true},"
                + " {\"id\": 2, \"number\": \"B\", \"createorg\": 100, \"enable\": false},"
                + " {\"id\": 3, \"number\": \"C\", \"createorg\": 100, \"enable\": true}]}"));

        // The entity type, select fields and filters are all set on the provider before getData is
        // called.
        BaseDataListProvider provider = new BaseDataListProvider("bd_lptest", 100L, null);
        provider.setEntityType(EntityMetadataCache.getDataEntityType("bd_lptest"));
        provider.setSelectFields("id,number");
        // Row B is disabled, so only A and C should come back.
        provider.setFilters(new QFilter[]{new QFilter("enable", "=", true)});

        List<String> listed = new ArrayList<>();
        for (DynamicObject row : provider.getData(0, 10)) {
            // Only id and number were selected, yet the expected org name shows that the
            // create-org reference can be read on each row.
            listed.add(row.getString("number") + "/" + row.getString("createorg.name"));
        }
        assertEquals("[A/总部, C/总部]", listed.toString());
        // The org passed to the constructor is still reported afterwards.
        assertEquals(100L, provider.getOrgId());
    }
}
