/*
 * Runs one HTTP request per RequestTask on an AsyncTask background thread and reports the outcome
 * to a success or error callback on the main thread. The caller fills the public fields (method,
 * url, headers, body, timeout, parsing mode and callbacks) before executing the task.
 * doInBackground opens the connection, sends an optional JSON body, reads the whole response as
 * text and may store a new mobile token on the current user; any failure there becomes an Error.
 * onPostExecute then reports that Error, or parses the text as JSON or XML and chooses between the
 * two callbacks.
 */
package allaza.utilities;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import allaza.GCState;
import allaza.Lang;
import allaza.RockstarUser;

/**
 * A robust HTTP API client, achieves the following:
 * <p>
 * - Calls are always made on background threads
 * - With timeouts
 * - Exceptions (ssl handshake failures, offline, unknown ect) are handled
 * - Can process JSON and XML responses
 */
public class HttpAPI
{
  public static String UserAgent;
  private static final Log log = new Log("HttpAPI",true,true,true);

  /**
   * Convenience method: get JSONObject from JSONObject, null when the property is null
   */
  public static JSONObject getJSONObject(JSONObject object, String property)
  {
    try
    {
      // Also returns null when the property is absent, since isNull treats missing keys as null; a
      // non-object value throws the JSONException unchecked.
      if (object.isNull(property))
      {
        return null;
      }
      return object.getJSONObject(property);
    }
    catch (JSONException e)
    {
      throw rethrow(e);
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The unchecked cast lets the checked exception propagate as is; callers write throw
    // rethrow(e) so no return is needed after it, and catch blocks for JSONException still catch
    // it.
    throw (T) thrown;
  }

  public static class Error
  {
    public String code;
    public String message;
    public String details;

    public Error(String code, String message, String details)
    {
      this.code = code;
      this.message = message;
      this.details = details;
    }

    public Error(JSONObject object)
    {
      try
      {
        // Both error_code and error_message must exist, otherwise the JSONException escapes
        // unchecked; details keep the whole object as text.
        this.code = object.getString("error_code");
        this.message = object.getString("error_message");
        this.details = object.toString();
      }
      catch (JSONException e)
      {
        throw rethrow(e);
      }
    }

    public String toString()
    {
      return "code:" + this.code + " message: " + this.message + ", details:" + this.details;
    }
  }

  public interface Constructor
  {
    /**
     * Turns the parsed JSON response into the object passed to the success callback; a
     * JSONException from it counts as a response that does not fit.
     */
    Object make(JSONObject object);
  }

  /**
   * One-shot task; resultString and resultError carry the outcome from the background thread to
   * onPostExecute.
   */
  public static class RequestTask extends AsyncTask<Void, Void, Void>
  {
    public String method;
    public URL url;
    public HashMap<String, String> headers;
    public SuccessCallback successCallback;
    public ErrorCallback errorCallback;
    public String jsonInput;
    public Constructor responseFactory;
    public boolean xmlResponse;
    public boolean allowUpdateMobileToken;
    public int timeoutInSeconds;

    private String resultString;
    private Error resultError;

    /**
     * Resolved once, when the class initializes.
     */
    static String responseError = Lang.get("SCAPI_REQUEST_ERROR", "Could not complete request, try again later");

    @Override
    protected Void doInBackground(Void... voids)
    {
      log.info("calling api:"+url.toString());
      HttpURLConnection urlConnection = null;
      try
      {
        urlConnection = (HttpURLConnection)url.openConnection();
      }
      catch (IOException e)
      {
        this.resultError = new Error("error","Unexpected error",e.toString());
        return null;
      }

      try
      {
        // An unknown method name throws ProtocolException here.
        urlConnection.setRequestMethod(this.method);
        urlConnection.setRequestProperty("User-Agent",UserAgent);
      }
      catch (ProtocolException e)
      {
        this.resultError = new Error("error","Unexpected error",e.toString());
        return null;
      }
      if (this.headers != null)
      {
        for (Map.Entry<String, String> kv : this.headers.entrySet())
        {
          urlConnection.setRequestProperty(kv.getKey(), kv.getValue());
        }
      }

      // the timeout is split between connecting and reading
      urlConnection.setConnectTimeout(timeoutInSeconds/2 * 1000);
      // Integer division: 15 seconds gives 7000 ms each; 1 second gives 0, which HttpURLConnection
      // treats as no timeout.
      urlConnection.setReadTimeout(timeoutInSeconds/2 * 1000);

      if (this.jsonInput != null)
      {
        // Must be set before getOutputStream so the request can carry a body.
        urlConnection.setDoOutput(true);
      }
      try
      {
        try
        {
          if (this.jsonInput != null)
          {
            OutputStream stream = urlConnection.getOutputStream();
            stream.write(this.jsonInput.getBytes(StandardCharsets.UTF_8));
            stream.close();
          }

          // Reading the headers sends the request and waits for the response.
          Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();

          InputStream in;
          try
          {
            in = urlConnection.getInputStream();
          }
          catch (IOException error)
          {
            // a 400 gives ioexception, use errorstream
            in = urlConnection.getErrorStream();
          }

          // If the error stream is null too, this throws and the outer catch reports http-error.
          BufferedReader inReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
          StringBuilder sb = new StringBuilder();
          String line = null;
          while ((line = inReader.readLine()) != null)
          {
            // Lines are trimmed and joined without separators, so the text loses its line breaks.
            sb.append(line.trim());
          }
          inReader.close();

          this.resultString = sb.toString();

          if (this.allowUpdateMobileToken)
          {
            // try getting new mobile token, and update user
            List<String> tokenheader = responseHeaders.get("X-MOBILE-TOKEN");
            // Only the first header value is used, and only when a user is stored.
            if (tokenheader!=null && tokenheader.size()>0)
            {
              String mtoken=tokenheader.get(0);
              RockstarUser user_old=GCState.user();
              if (user_old!=null)
              {
                // The stored user is replaced by a copy carrying the new mobile token and the
                // current time as its refresh date, with every other field copied.
                GCState.setUser(new RockstarUser(
                    user_old.scAuthToken,
                    user_old.scAuthTokenExpires,
                    user_old.scAuthTokenRefreshed,
                    user_old.scServicesTicket,
                    user_old.scServicesTicketExpires,
                    user_old.scServicesTicketRefreshed,
                    mtoken,
                    new Date(),
                  user_old.email,
                  user_old.rockstarId,
                  user_old.rememberedMachineToken,
                  user_old.fingerprint,
                  user_old.acceptedAllPolicies,
                  user_old.acceptedAllPoliciesRefreshed,
                    user_old.subscriptionState,
                    user_old.subscriptionStateRefreshed,
                    user_old.scAuthAccessToken

                ));

              }
            }
          }

        }
        catch (UnknownHostException error)
        {
          // no connection or dns failure
          this.resultError = new Error("offline","Could not connect to Rockstar Mobile servers. Are you online?",error.toString());

        }
        catch (javax.net.ssl.SSLHandshakeException error)
        {
          // the SSL handshake with the server failed
          this.resultError = new Error("sslerror","Could not connect to Rockstar Mobile servers. Are you online?",error.toString());
        }

      }
      catch (Exception error)
      {
        // Any other failure, including other IOExceptions and the null stream case, lands here;
        // the inner catches run first so offline and SSL failures keep their own codes.
        this.resultError = new Error("http-error","Unexpected request error",error.toString());
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
      // Transport errors skip parsing entirely.
      if (this.resultError != null)
      {
        this.errorCallback.error(this.resultError);
        return;
      }
      if (!this.xmlResponse)
      {
        try
        {

          // A JSON body with both error fields non-empty is an error; missing fields or non-JSON
          // text throw and fall through.
          Error error = new Error(new JSONObject(this.resultString));
          if (!error.code.equals("") && !error.message.equals(""))
          {
            this.errorCallback.error(error);
            return;
          }
        }
        catch (JSONException error)
        {

        }
        try
        {
          // If the factory throws JSONException, the text is tried as an error object again, which
          // now accepts empty code or message too.
          Object object = this.responseFactory.make(new JSONObject(this.resultString));
          this.successCallback.success(object);
          return;
        }
        catch (JSONException error)
        {

        }
        try
        {
          Error error = new Error(new JSONObject(this.resultString));
          this.errorCallback.error(error);
          return;
        }
        catch (JSONException error)
        {

        }
        // Reached when the text is not JSON, or neither the factory nor the error fields fit it.
        this.errorCallback.error(new Error("garbled-response", responseError, this.resultString));
        return;
      }
      // parse xml response
      HashMap<String, String> values = SimpleXMLDoc.parse(this.resultString);
      // A non-empty map with no error code goes to success whole; otherwise the code and the
      // Response.Error.Msg entry become the Error.
      if (values.size() > 0)
      {
        String errorcode = values.get("");
        if (errorcode == null)
        {
          this.successCallback.success(values);
          return;
        }
        this.errorCallback.error(new Error(errorcode, values.get("Response.Error.Msg"), this.resultString));
        return;
      }
      // An empty parse result counts as a request error with the raw text as details.
      this.errorCallback.error(new Error("request-error", responseError, this.resultString));
      return;


    }
  }

  /**
   * Various callback interfaces
   */
  public static interface SuccessCallback<T>
  {
    /**
     * Receives the factory's object for JSON or the value map for XML; the task holds this
     * callback as a raw type.
     */
    void success(T t);
  }

  public static interface ErrorCallback
  {
    void error(Error error);
  }
}
