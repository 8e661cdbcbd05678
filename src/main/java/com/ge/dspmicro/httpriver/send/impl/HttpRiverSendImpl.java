/*
 * Sends data streams to a configured destination host as multipart HTTPS POST requests and reports
 * each transfer's outcome to the registered status callbacks. Activation copies the component
 * configuration into a river config and starts a background status thread. send builds the
 * multipart body, submits it through a lazily created asynchronous client, and queues the returned
 * future together with a callback bound to the transfer id. The status thread waits on each future
 * and routes its outcome to handleRequestCompleted, handleRequestFailed or handleRequestCancelled.
 * Each of those builds a TransferStatus and hands it to every registered callback. transfer turns
 * a raw stream and a property map into a request and then delegates to send.
 */
package com.ge.dspmicro.httpriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpriver.send.api.HttpRiverSendRequest;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverConfig;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverSend;
import com.ge.dspmicro.httpriver.send.api.IPingConstants;
import com.ge.dspmicro.httpriver.send.api.TransferStatus;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activation needs a configuration. Each factory configuration described by HttpRiverConfiguration
 * yields its own instance, published under both the HTTP river send interface and the generic
 * river send interface.
 */
@Component(
        name = "com.ge.dspmicro.httpriver.send",
        provide = { IHttpRiverSend.class, IRiverSend.class },
        designateFactory=HttpRiverSendImpl.HttpRiverConfiguration.class,
        configurationPolicy=ConfigurationPolicy.require
        )
public class HttpRiverSendImpl implements IHttpRiverSend, IRiverSend {

    protected static Logger _logger = LoggerFactory.getLogger(HttpRiverSendImpl.class);

    private static HttpRiverResources _resources = HttpRiverResources.getInstance();

    private static final String URI_SCHEME_HTTPS = "https";

    private static final String URI_PATH_VERSION = "/v1";

    private static final String URI_PATH_SAVE = "/v1/save";

    private static final String DEFAULT_FILE_NAME = "userfile";

    // These names label the parts of the multipart body. transfer also uses the three content
    // constants as keys into its properties map.
    private static final String PARAM_TRANSFER_ID = "transferId";

    private static final String PARAM_RIVER_NAME = "riverName";

    private static final String PARAM_CONTENT_TYPE = "contentType";

    private static final String PARAM_CONTENT_DISPOSITION = "contentDisposition";

    private static final String PARAM_CONTENT_DESCRIPTION = "contentDescription";

    private static final String PARAM_TIMESTAMP = "timestamp";

    private static final String PARAM_DATA = "data";


    // Created on the first send by getHttpClient. deactivate closes and clears it.
    protected IHttpClient asyncHttpClient;

    private HttpRiverConfigImpl httpRiverConfig;

    // The set is copy-on-write, so the outcome handlers can iterate it on the status thread while
    // callbacks are added or removed on other threads. Adding the same callback twice has no
    // effect.
    private Set<IRiverStatusCallback> callbacks = new CopyOnWriteArraySet<IRiverStatusCallback>();

    // Built from the destination host on the first send and cached. deactivate clears it, so a
    // later activation with a new host rebuilds it.
    private URI saveDataUri;

    // Holds only a bound route whose name equals the sender route name.
    private IValidateRoute httpRiverSenderRoute;

    // send refuses to run while this is null.
    private IPredixCloudHttpClientFactory predixHttpClientFactory; //May be null

    // A new instance is started by each activation and stopped by deactivate.
    private HttpRiverStatusThread statusThread;

    private ISecurityUtils securityUtils; //Mandatory reference

    // Order matters here: the config must exist before anything reads the river name, and the
    // status thread must run before send can queue requests. Each property value is converted with
    // toString, so HttpRiverConfigImpl only ever sees strings.
    @Activate
    public void activate(ComponentContext ctx)
    {

        // With no properties the component cannot be configured, so activation fails with a
        // RiverException.
        Dictionary<String, Object> origDictionary = ctx.getProperties();
        if (origDictionary != null) {
            Hashtable<String, String> riverProps = new Hashtable<String, String>();

            for (Enumeration<String> en = origDictionary.keys(); en.hasMoreElements();) {
                String key = en.nextElement();

                riverProps.put(key, origDictionary.get(key).toString());
            }

            httpRiverConfig = new HttpRiverConfigImpl(riverProps);

            statusThread = new HttpRiverStatusThread();
            // The thread keeps the status thread's Runnable, which lets deactivate end its loop
            // through stop.
            new Thread(statusThread).start();

            /*
             * The Http client is only created on the first call to send(),
             * so the predixHttpClientFactory may still be missing here.
             */
            if (predixHttpClientFactory == null)
            {
                _logger.warn(_resources.getString("HttpRiverSendImpl.no_client_on_startup"));
            }


            String servicePid = (String) ctx.getProperties().get("service.pid");
            // Ties the configuration identified by the service pid to this bundle's location.
            // securityUtils is a mandatory reference, so it is bound before activation.
            securityUtils.bindConfigurationToBundle(servicePid,
                                      ctx.getBundleContext().getBundle().getLocation());

        } else {
            String message = _resources.getString("HttpRiverSendImpl.config.read.fail");
            _logger.error(message);
            throw new RiverException(message);
        }

    }

    // Teardown order: the callbacks are dropped first, so outcomes that finish during teardown
    // notify nobody. Next the underlying client is closed, then the status thread is stopped, and
    // finally the config and cached URI are cleared.
    @Deactivate
    public void deactivate(ComponentContext ctx)
    {

        if (callbacks != null)
        {
            callbacks.clear();
        }
        if (asyncHttpClient != null)
        {
            try
            {
                // The client's underlying HTTP client is cast to CloseableHttpClient so its
                // connections can be closed. An IOException on close is swallowed so the rest of
                // the teardown still runs.
                CloseableHttpClient client = (CloseableHttpClient)asyncHttpClient.getHttpClient();
                if (client != null)
                {
                    client.close();
                }
            }
            catch (IOException e)
            {
                //ignore
            }
            asyncHttpClient = null;
        }
        if (statusThread!=null)
        {
            // stop only clears a flag. The thread leaves its loop once the current wait or request
            // ends, and later calls to addRequest throw IllegalStateException.
            statusThread.stop();
        }
        httpRiverConfig = null;
        saveDataUri = null;
    }

    @Override
    public IHttpRiverConfig getRiverConfig() {
        return httpRiverConfig;
    }

    /**
     * Returns the Http client, creating it from the factory on first use.
     */
    protected IHttpClient getHttpClient()
    {

        // The client is created once and then reused for every send. send has already checked that
        // the factory is bound before this point is reached.
        if (asyncHttpClient == null)
        {
            //If the service was not present on activate, it should be present by
            //the time the first call to send() is made
            try
            {
                asyncHttpClient = predixHttpClientFactory.createPredixCloudHttpClient();
            }
            catch (ConfigurationException cfe)
            {
                _logger.error("createPredixCloudHttpClient failed.", cfe);
                // A factory configuration error surfaces to the caller of send as a
                // RiverException.
                throw new RiverException("createPredixCloudHttpClient failed.", cfe);
            }
        }
        return asyncHttpClient;
    }


    /**
     * Returns a FutureCallback for the supplied transfer Id, which will handle
     * a successful, failed or cancelled transfer
     */
    protected FutureCallback<HttpResponse> createTransferCallback(final UUID transferId)
    {
        // The transfer id is captured, so the handler that runs on the status thread can report
        // which transfer ended.
        return new FutureCallback<HttpResponse>()
        {

            @Override
            public void completed(HttpResponse response) {

                handleRequestCompleted(transferId, response);

            }

            @Override
            public void failed(Exception ex) {

                handleRequestFailed(transferId, ex);

            }

            @Override
            public void cancelled() {

                handleRequestCancelled(transferId);

            }

        };

    }

    // Preconditions: the client factory is bound (otherwise a RiverException wrapping
    // IllegalStateException) and the request is non-null (otherwise a NullPointerException). The
    // method returns the transfer id at once; the outcome arrives later through the status
    // callbacks.
    @Override
    public UUID send(HttpRiverSendRequest request) {

        //If an external service was required and our reference is null, fail.
        if (predixHttpClientFactory == null)
        {
            throw new RiverException(new IllegalStateException(_resources.getString("HttpRiverSendImpl.no_identity_configured")));
        }

        if (request == null)
        {
            //requires a http binary river request
            String message = _resources.getString("HttpRiverSendImpl.param.null");
            throw new NullPointerException(message);
        }

        // The target URI is computed on the first call and then reused.
        HttpPost transferRequest = new HttpPost(getSaveDataUri());

        //add required attributes
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // There are always three parts: the transfer id, this river's name and the request's MIME
        // type.
        builder.addPart(PARAM_TRANSFER_ID, new StringBody(
                request.getTransferId().toString(),
                ContentType.MULTIPART_FORM_DATA));
        builder.addPart(PARAM_RIVER_NAME, new StringBody(
                this.getRiverName(),
                ContentType.MULTIPART_FORM_DATA));
        builder.addPart(PARAM_CONTENT_TYPE, new StringBody(
                request.getContentType().getMimeType(),
                ContentType.MULTIPART_FORM_DATA));

        String value;

        //Optional attributes
        value = request.getContentDisposition();
        // Optional parts are added only when they are non-null and non-empty.
        if (value!=null && value.length()>0)
        {
            builder.addPart(PARAM_CONTENT_DISPOSITION, new StringBody(
                    value,
                    ContentType.MULTIPART_FORM_DATA));
        }
        value = request.getContentDescription();
        if (value!=null && value.length()>0)
        {
            builder.addPart(PARAM_CONTENT_DESCRIPTION, new StringBody(
                    request.getContentDescription(),
                    ContentType.MULTIPART_FORM_DATA));
        }

        //timestamp of the send
        builder.addPart(PARAM_TIMESTAMP, new StringBody(
                new Timestamp(System.currentTimeMillis()).toString(),
                ContentType.MULTIPART_FORM_DATA));

        // A missing or empty file name falls back to userfile in the data part.
        String filename = request.getFileName();
        if (filename == null || filename.length() == 0){
            filename = DEFAULT_FILE_NAME;
        }
        // The stream is wrapped, not read here. It is consumed when the client writes the entity.
        builder.addPart(PARAM_DATA, new InputStreamBody(request.getStream(),
                ContentType.APPLICATION_OCTET_STREAM, filename));
        HttpEntity multipartEntity = builder.build();

        transferRequest.setEntity(multipartEntity);

        //Send the request asynchronously
        Future<HttpResponse> result = getHttpClient().sendRequestAsync(transferRequest);

        //Add request to the thread that will wait for the request and handle the
        //result
        statusThread.addRequest(result, createTransferCallback(request.getTransferId()));

        // The same id is captured in the queued callback, which lets callers match later statuses
        // to this call.
        return request.getTransferId();
    }

    /**
     * Called when an async request has completed; reads the response and
     * notifies the status callbacks.
     */
    private void handleRequestCompleted(UUID transferId, HttpResponse response)
    {

        if (_logger.isDebugEnabled())
        {
            _logger.debug("handleRequestCompleted() invoked with \nUUID: " +
                    transferId + "\nHttpResponse: " + response);
        }

        // -1 means no status has been decided yet. The catch block uses it to choose 400 only when
        // nothing earlier set a code. Outcomes: a null response gives 500, a null status line
        // gives 500, the server's own code is used when present, and an exception before the
        // status line is read gives 400. For example, an IOException while reading the body leaves
        // the code at -1, so 400 is reported.
        String responseString = null;
        int responseStatusCode = -1;
        try
        {
            // A missing id is only logged. The status is still delivered, with a null id.
            if (transferId == null)
            {
                //no transferId...we've got no context
                _logger.warn(_resources.getString("HttpRiverSendImpl.transfer.completed.without.transferId"));
            }

            if (response == null)
            {
                responseStatusCode = 500;
                responseString = _resources.getString("HttpRiverSendImpl.transfer.completed.without.response");
                _logger.error(responseString);
            }
            else
            {
                HttpEntity entity = response.getEntity();
                if (entity == null)
                {
                    responseString = _resources.getString("HttpRiverSendImpl.transfer.completed.without.entity");
                    _logger.warn(responseString);
                }
                else
                {

                    //Get the result from the stream.
                    InputStream responseStream = entity.getContent();
                    Scanner scanner = new Scanner(responseStream);
                    // With the beginning-of-input delimiter, next() returns the whole body as one
                    // token. An empty body leaves responseString null.
                    scanner.useDelimiter("\\A");
                    if (scanner.hasNext())
                    {
                        responseString = scanner.next();
                    }
                    scanner.close();
                    responseStream.close();
                }

                StatusLine statusLine = response.getStatusLine();
                if (statusLine == null)
                {
                    String message = _resources.getString("HttpRiverSendImpl.transfer.completed.without.status.code");
                    _logger.error(message);
                    responseString += message;
                    responseStatusCode = 500;
                }
                else
                {
                    responseStatusCode = statusLine.getStatusCode();

                    // Codes of 400 and above are logged as errors and lower codes as info.
                    // Callbacks receive the code either way.
                    if (responseStatusCode >= 400)
                    {
                        _logger.error(_resources.getString("HttpRiverSendImpl.transfer.completed.with.error"));
                        _logger.error("["+responseStatusCode+"] " + responseString);
                    }
                    else
                    {
                        _logger.info(_resources.getString("HttpRiverSendImpl.transfer.completed"));

                        _logger.info("["+responseStatusCode+"] " + responseString);
                    }
                }
            }

        }
        catch (Exception e)
        {
            String message = _resources.getString("HttpRiverSendImpl.transfer.completed.with.error");
            _logger.warn(message, e);
            // Values set before the exception are kept, and only unset ones get fallbacks.
            if (responseString == null)
            {
                responseString = message;
            }
            if (responseStatusCode == -1)
            {
                responseStatusCode=400;
            }
        }
        finally
        {
            //Ensure each callback response is closed
            try
            {
                // The response is closed on every path so its connection is released. A failure to
                // close is logged and does not stop the notification below.
                if (response != null && response instanceof CloseableHttpResponse)
                {
                    ((CloseableHttpResponse)response).close();
                }
            }
            catch (Exception e)
            {
                _logger.error(_resources.getString("HttpRiverSendImpl.close.response.failed"), e);
            }
        }

        // The status is built after the try block, so callbacks are notified even when reading the
        // response failed.
        TransferStatus transferStatus = new TransferStatus(transferId, getRiverName(),
                responseStatusCode,responseString);

        for (IRiverStatusCallback callback : callbacks)
        {
            callback.transferStatusChange(transferStatus);
        }

    }



    /**
     * Called when there is a transmission failure
     */
    private void handleRequestFailed(UUID transferId, Exception ex)
    {

        // 500 is reported unless a status code is found in the exception's cause chain.
        int errorStatus = 500;
        _logger.error(_resources.getString("HttpRiverSendImpl.transfer.failed"));

        String errorMessage = null;
        try
        {
            errorMessage = ex.getMessage();

            //Look at the cause two levels down
            Throwable rootCause = ex.getCause();
            // The status thread passes an ExecutionException, so the client's exception is its
            // cause, and a status-code exception sits one more level down. For example,
            // ExecutionException, then a wrapper, then HttpWithStatusCodeException carrying 404
            // gives a status of 404 with that exception's message.
            if (rootCause != null)
            {
                rootCause = rootCause.getCause();
            }

            //if the exception was caused by an HTTP response code, send it to the client
            if (rootCause != null && rootCause instanceof HttpWithStatusCodeException)
            {

                errorStatus = ((HttpWithStatusCodeException)rootCause).getStatusCode();

                errorMessage = ((HttpWithStatusCodeException)rootCause).getMessage();
            }
        }
        catch (Exception e)
        {
            // Any exception here, for example a null ex failing on getMessage, keeps status 500.
            // The message read earlier is kept if there is one; otherwise the localized fallback
            // is used.
            String message = _resources.getString("HttpRiverSendImpl.transfer.failed.with.error");
            _logger.error(message, e);
            if (errorMessage == null)
            {
                errorMessage = message;
            }
        }

        TransferStatus transferStatus = new TransferStatus(transferId, getRiverName(),
                errorStatus,errorMessage);

        for (IRiverStatusCallback callback : callbacks)
        {
            callback.transferStatusChange(transferStatus);
        }
    }


    /**
     * Called when the transfer request is cancelled; reports status 500 to the
     * callbacks.
     */
    private void handleRequestCancelled(UUID transferId)
    {

        // A cancelled request is reported to callbacks with status 500 and this localized message.
        String message = _resources.getString("HttpRiverSendImpl.transfer.cancelled");
        _logger.error(message);

        TransferStatus transferStatus = new TransferStatus(transferId, getRiverName(),
                500,message);

        for (IRiverStatusCallback callback : callbacks)
        {
            callback.transferStatusChange(transferStatus);
        }

    }

    // The URI is built once from the configured destination host and cached. When the host forms
    // an invalid URI, a RiverException carrying the attempted string is thrown and nothing is
    // cached, so the next send tries again.
    private URI getSaveDataUri()
    {
        if (saveDataUri == null)
        {
            String host = httpRiverConfig.getDestinationHost();

            String uriString = URI_SCHEME_HTTPS + "://" + host + URI_PATH_SAVE;

            URI uri;
            try
            {
                uri = new URI(uriString);
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("Destination URL: "+uri.toString());
                }
            }
            catch (URISyntaxException e)
            {
                String message = _resources.getString("HttpRiverSendImpl.url.invalid",
                        uriString);
                _logger.error(message, e);
                throw new RiverException(message, e);
            }

            saveDataUri = uri;
        }

        return saveDataUri;
    }

    // Dynamic multiple reference: every bound status callback service is added and receives the
    // status of each transfer that ends while it is registered.
    @Reference(type = '*')
    public void addRiverStatusCallback(IRiverStatusCallback callback) {

        if (_logger.isDebugEnabled())
        {
            _logger.debug(_resources.getString("HttpRiverSendImpl.callback.added"));
        }
        synchronized(callbacks)
        {
            callbacks.add(callback);
        }

    }

    public void removeRiverStatusCallback(IRiverStatusCallback callback) {

        if (_logger.isDebugEnabled())
        {
            _logger.debug(_resources.getString("HttpRiverSendImpl.callback.removed"));
        }

        synchronized (callbacks)
        {
            callbacks.remove(callback);
        }


    }

    // Routes of any name may be bound, but only the one named as the sender route is kept.
    @Reference(type = '*')
    public void addValidateRoute(IValidateRoute validateRoute)
    {
        if (IPingConstants.SENDER_ROUTE_NAME.equals(validateRoute.getRouteName())){
            httpRiverSenderRoute = validateRoute;
        }

    }

    public void removeValidateRoute(IValidateRoute validateRoute)
    {
        // The match is by route name, so unbinding any route with the sender route name clears the
        // field.
        if (IPingConstants.SENDER_ROUTE_NAME.equals(validateRoute.getRouteName())){
            httpRiverSenderRoute = null;
        }

    }

    @Override
    public UUID getRiverId()
    {
        return null;
    }

    @Override
    public String getRiverName() {
        // Returns null once deactivate has cleared the config.
        return httpRiverConfig == null ? null : httpRiverConfig.getName();
    }

    @Override
    public IValidateRoute getValidateRoute() {
        return httpRiverSenderRoute;
    }

    // Only the contentType, contentDisposition and contentDescription keys are read; other keys
    // are only printed in the debug log. Null or empty values leave the request's own defaults in
    // place.
    @Override
    public UUID transfer(InputStream data, Map<String, String> properties) {

        if (_logger.isDebugEnabled())
        {
            String debugPrint = "\nTransfer request properties: ";
            if (properties == null)
            {
                debugPrint += "null";
            }
            else
            {
                for (String key : properties.keySet())
                {
                    debugPrint += "\n" + key + "=" + properties.get(key);
                }
            }

            _logger.debug(debugPrint);
        }

        //Create a new request with a new transfer id
        HttpRiverSendRequest request = new HttpRiverSendRequest(data);

        //Update the content type, the content disposition, and the content description
        //if they were supplied.
        if (properties != null)
        {
            String value = properties.get(PARAM_CONTENT_TYPE);
            if (value != null && value.length() > 0)
            {
                // The whole value is taken as the MIME type passed to ContentType.create.
                request.setContentType(ContentType.create(value));
            }

            value = properties.get(PARAM_CONTENT_DISPOSITION);
            if (value != null && value.length()>0)
            {
                request.setContentDisposition(value);
            }

            value = properties.get(PARAM_CONTENT_DESCRIPTION);
            if (value != null && value.length()>0)
            {
                request.setContentDescription(value);
            }
        }

        return send(request);
    }

    // Optional reference. Activation and binding can happen in either order, which is why send
    // checks for null.
    @Reference(type = '?')
    public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory clientFactory) {
        this.predixHttpClientFactory = clientFactory;
    }

    public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory clientFactory) {
        //We keep the client we've already created.
        this.predixHttpClientFactory = null;
    }

    // Mandatory reference, used by activate to bind the configuration to the bundle.
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }
    public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
        securityUtils = null;
    }

    // Metatype description of each factory configuration. The display names come from the bundle
    // localization files.
    @Meta.OCD(name = "%httpRiverSend.name", localization = "OSGI-INF/l10n/bundle")
    interface HttpRiverConfiguration {

        /**
         * Both attributes are required and default to empty strings.
         */
        @Meta.AD(id = "com.ge.dspmicro.httpriver.send.river.name",
                name = "%riverName.name", description = "%riverName.description", required = true, deflt = "")
        String riverName();

        @Meta.AD(id = "com.ge.dspmicro.httpriver.send.destination.host",
                name = "%destinationHost.name", description = "%destinationHost.description", required = true, deflt= "")
        String destinationHost();
    }

}
