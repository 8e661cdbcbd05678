/*
 * Runs on one background thread and handles queued pairs of a pending HTTP response future and its
 * callback in arrival order. For each pair it blocks on the future, then calls completed, failed
 * or cancelled on the callback. Because each future is awaited in turn, callbacks run one at a
 * time in submission order. addRequest and take share the queue under the object's monitor.
 * addRequest appends and wakes the waiter, while take waits in half-second slices, so a stop is
 * noticed within about that time even without a notify.
 */
package com.ge.dspmicro.httpriver.send.impl;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread whose only job is to wait for a response and then do the callback.
 */
public class HttpRiverStatusThread implements Runnable
{

    private static Logger _logger = LoggerFactory.getLogger(HttpRiverStatusThread.class);

    private static HttpRiverResources _resources = HttpRiverResources.getInstance();

    private ConcurrentLinkedQueue<RequestResponse> requests = new ConcurrentLinkedQueue<RequestResponse>();

    /**
     * Volatile because stop writes it from another thread while run and take read it.
     */
    private volatile boolean active = true;

    /**
     * Once stopped, new requests are refused with IllegalStateException instead of being queued
     * where nothing would process them.
     */
    public synchronized void addRequest(Future<HttpResponse> request, FutureCallback<HttpResponse> callback)
    {
        if (active)
        {
            requests.add(new RequestResponse(request, callback));
            notifyAll();
        }
        else
        {
            throw new IllegalStateException("Status monitoring thread shut down");
        }

    }

    public void stop()
    {
        active = false;
    }

    @Override
    public void run()
    {
        while (active)
        {
            // Null is returned only when the thread was stopped while the queue was empty.
            RequestResponse result = take();
            if (result!=null)
            {

                try
                {
                    try
                    {
                        //Wait for the request to complete
                        HttpResponse response = result.getRequest().get();

                        //execute the provided callback
                        result.getCallback().completed(response);
                    }
                    catch (InterruptedException | ExecutionException e)
                    {
                        // ExecutionException wraps the request's own failure, and the failure
                        // handler looks through its causes for a status code.
                        result.getCallback().failed(e);
                    }
                    catch (CancellationException e)
                    {
                        result.getCallback().cancelled();
                    }
                }
                catch (RuntimeException e)
                {
                    //a failing callback must not end the monitoring of the later requests
                    _logger.error(_resources.getString("HttpRiverStatusThread.callback.failed"), e);
                }
            }
        }
    }

    private synchronized RequestResponse take()
    {
        while (requests.isEmpty())
        {
            try
            {
                // The timeout limits how long a stop can go unnoticed while the queue stays empty.
                wait(500);
            }
            catch (InterruptedException ie)
            {
                //ignore
            }

            if (!active)
            {
                return null;
            }
        }

        return requests.poll();
    }

    /**
     * Pairs a pending response with the callback that reports its outcome for one transfer.
     */
    private class RequestResponse
    {

        private FutureCallback<HttpResponse> callback;
        private Future<HttpResponse> request;

        public RequestResponse(Future<HttpResponse> request, FutureCallback<HttpResponse> callback)
        {
            this.request = request;
            this.callback = callback;
        }

        public FutureCallback<HttpResponse> getCallback()
        {
            return callback;
        }

        public Future<HttpResponse> getRequest()
        {
            return request;
        }
    }
}
