/*
 * Serves stored Solr query responses from XML files in place of a live Solr server. query turns
 * the q parameter into a file name, rejects any name that contains a path separator, joins the
 * name to the data folder and hands the result to acquireResponse. acquireResponse opens it as a
 * file or as a classpath resource and parses it with SolrJ's XMLResponseParser. A missing source
 * or a parse error yields an empty QueryResponse instead of an exception.
 */
package renretia.search.solr.util.query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A basic Solr client for loading queries from file instead of using a real Solr engine
 *
 */
public class SolrFileClient extends SolrClient {

    private final static Logger logger = LoggerFactory.getLogger(SolrFileClient.class);

    private String dataFolder;

    public static final String OUTPUT_ENCODING = "UTF-8";

    public SolrFileClient(String dataFolder) {
        this.dataFolder = dataFolder;
    }

    @Override
    public QueryResponse query(SolrParams params, SolrRequest.METHOD method) throws SolrServerException, IOException {
        // A q of abc gives response_abc.xml; a missing or empty q gives response.xml.
        String responseFilename = normaliseFilename(params);
        // A q holding a slash or backslash would turn the name into a path, so such names get an
        // empty response instead of a lookup.
        if (!isSingleName(responseFilename)) {
            logger.trace("The response {} could not be acquired", responseFilename);
            return new QueryResponse();
        }
        String dataFilename = this.dataFolder + File.separator + responseFilename;
        return acquireResponse(dataFilename, OUTPUT_ENCODING);
    }

    @Override
    public NamedList<Object> request(SolrRequest solrRequest, String encoding)
            throws SolrServerException, IOException {
        logger.trace("request method is not implemented");
        return null;
    }

    private QueryResponse acquireResponse(String filename, String outputEncoding) throws IOException {
        QueryResponse queryResponse = new QueryResponse();

        InputStream stream = getInputStreamFor(filename);
        if (stream != null) {
            try {
                NamedList<Object> response = new XMLResponseParser().processResponse(stream, outputEncoding);
                queryResponse.setResponse(response);
            } catch (Exception e) {
                // Parse errors are logged and swallowed, so the caller gets a QueryResponse whose
                // response was never set; finally still closes the stream.
                logger.error("The response {} could not be parsed: {}", filename, e);
            } finally {
                stream.close();
            }
        } else {
            logger.trace("The response {} could not be acquired", filename);
        }

        return queryResponse;
    }

    private InputStream getInputStreamFor(String filename) {
        InputStream stream = null;
        if (filename.startsWith("file://")) {
            filename = filename.substring(7);
            File file = new File(filename);
            if (file.exists()) {
                try {
                    stream = new FileInputStream(file);
                } catch (IOException e) {
                    logger.trace("The file {} could not be read", filename);
                }
            }
        } else {
            // Class.getResourceAsStream resolves a name without a leading slash relative to this
            // class's package and returns null when nothing is found.
            stream = getClass().getResourceAsStream(filename);
        }

        return stream;
    }

    private boolean isSingleName(String filename) {
        return filename.indexOf('/') == -1 && filename.indexOf('\\') == -1
                && filename.indexOf(File.separatorChar) == -1;
    }

    private String normaliseFilename(SolrParams params) {
        if (params.get("q") != null && !params.get("q").isEmpty()) {
            return "response_" + params.get("q") + ".xml";
        } else {
            return "response.xml";
        }
    }

    @Override
    public void close() throws IOException {

    }
}
