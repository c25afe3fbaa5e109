package api;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

/**
 * Base of the vendor API clients: keeps the server's base URL and runs requests against it.
 */
public class ApiClient
{
    protected String baseUrl;

    public ApiClient(String serverUrl)
    {
        this.baseUrl = serverUrl;
    }

    /**
     * Runs the request and returns the response body.
     *
     * @throws ApiException on a transport error or an HTTP status of 400 or above
     */
    protected String execute(HttpUriRequest request) throws ApiException
    {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request))
        {
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() >= 400)
            {
                throw new ApiException("Server error " + status.getStatusCode() + " " + status.getReasonPhrase());
            }
            HttpEntity entity = response.getEntity();
            return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        }
        catch (IOException e)
        {
            throw new ApiException(e);
        }
    }
}
