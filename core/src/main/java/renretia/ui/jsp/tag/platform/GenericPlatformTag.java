package renretia.ui.jsp.tag.platform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import renretia.RenreTiaApplication;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;

/**
 * Searches a platform with a query and puts the response in page scope under the name given by
 * "var". The tag's members are injected by the application's injector.
 */
public class GenericPlatformTag extends SimpleTagSupport {

    protected Platform platform;
    protected Query query;
    protected String var;

    public GenericPlatformTag() {
        // Injection runs in the constructor because the JSP container creates tags itself, outside
        // the injector.
        RenreTiaApplication.getInstance().getInjector().injectMembers(this);
    }

    @Override
    public void doTag() throws JspException, IOException {
        execute();
    }

    public void execute() throws JspException, IOException {
        // A PlatformException from the search is unchecked and passes straight out of the tag.
        Response response = platform.search(query);
        // In page scope, the response is visible only to the page that uses the tag.
        getJspContext().setAttribute(var, response, PageContext.PAGE_SCOPE);
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setVar(String var) {
        this.var = var;
    }
}
