/*
 * Base for request parameters: subclasses may supply a request body and must consume the response.
 */
package dk.melvania.dme.connection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public abstract class DmeHttpParam
{
  public HttpEntity getRequestEntity()
  {
    return null;
  }

  public abstract void readResponse(HttpResponse response);

}
