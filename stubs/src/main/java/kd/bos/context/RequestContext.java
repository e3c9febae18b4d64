/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.context;

/** Who works and where: set by the host from the scenario's context. */
public class RequestContext {
    private static volatile RequestContext global = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private long orgId;
    private String accountId = "";
    private String tenantId = "";
    private String userName = "";
    private String loginIP = "";
    private String client = "";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx == null ? global : ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Sets the context of the whole host (the scenario's). */
    public static void setGlobal(RequestContext ctx) {
        global = ctx;
        CURRENT.remove();
    }

    /** Sets the context of the calling thread (a pool thread runs with its submitter's). */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.accountId = accountId;
        c.tenantId = tenantId;
        c.userName = userName;
        c.loginIP = loginIP;
        c.client = client;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.zh_CN;
    }
}
