/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.host.Forms;

/** The open pages of the session, by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }

    public IPageCache getPageCache(String pageId) {
        IFormView view = Forms.view(pageId);
        return view == null ? null : view.getService(IPageCache.class);
    }
}
