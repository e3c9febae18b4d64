/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.host.Pools;

/** A named pool backed by an executor; each task runs with the request context it was submitted with. */
public class ThreadPool {
    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        Pools.submitted();
        try {
            return executor.submit(() -> {
                RequestContext.set(ctx);
                try {
                    return task.call();
                } catch (Exception | Error e) {
                    Pools.failed(name, e);
                    throw e;
                } finally {
                    RequestContext.set(null);
                    Pools.finished();
                }
            });
        } catch (RuntimeException e) {
            Pools.finished();
            throw e;
        }
    }
}
