/*
 * Adds an HTTP Basic Authorization header to outgoing requests before any server challenge, using
 * one user name and password fixed at construction. A request that already has an Authorization
 * header is left unchanged.
 */
package renretia.ui.jsp.util.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

/**
 * Sends Basic credentials with each request, without waiting for a challenge, unless the request
 * already carries credentials.
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

    private final UsernamePasswordCredentials credentials;

    public PreemptiveAuthInterceptor(String userName, String password) {
        this.credentials = new UsernamePasswordCredentials(userName, password);
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // Skipping this case keeps a header set elsewhere from being sent twice.
        if (!request.containsHeader(HttpHeaders.AUTHORIZATION)) {
            try {
                // BasicScheme builds the header value by Base64-encoding user:password.
                request.addHeader(new BasicScheme().authenticate(credentials, request, context));
            } catch (AuthenticationException e) {
                throw new HttpException("Unable to authenticate", e);
            }
        }
    }
}
