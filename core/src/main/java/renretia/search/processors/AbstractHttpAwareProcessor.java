package renretia.search.processors;

import javax.servlet.http.HttpServletRequest;

import renretia.processor.Processor;

/**
 * A processor that works with the HTTP request its caller hands in.
 */
public abstract class AbstractHttpAwareProcessor<T> extends Processor<T> {

    private HttpServletRequest httpRequest;

    /**
     * Null until the caller sets it.
     */
    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public void setHttpRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }
}
