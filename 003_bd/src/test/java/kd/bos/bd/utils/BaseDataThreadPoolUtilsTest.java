package kd.bos.bd.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.host.Host;

class BaseDataThreadPoolUtilsTest {

    @Test
    void submittedWorkRunsWithTheSubmittersContextAndTheHostWaitsForIt() {
        Host.reset();
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 100000}"));
        RequestContext submitter = RequestContext.get().copy();
        submitter.setCurrUserId(42L);
        AtomicLong seenUser = new AtomicLong();
        BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> {
            Thread.sleep(100);
            seenUser.set(RequestContext.get().getCurrUserId());
            return null;
        }, submitter);

        assertTrue(Host.awaitIdle().isEmpty());
        assertEquals(42L, seenUser.get());
        assertEquals(1L, RequestContext.get().getCurrUserId());
    }
}
