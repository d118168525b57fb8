/*
 * Runs one HTTP request on its own background thread and exposes the result for polling. The
 * constructor prepares the thread, start() stamps the start time and launches run(), and run()
 * sends headers and body, reads the whole response into a growing buffer, then publishes a final
 * state. The polling side reads getState(), which also reports an overdue request as an error, and
 * fetches the bytes only once the state is a success. stop() only sets a flag that run() checks
 * after the response code is known.
 */
package com.elritia.phoenix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCHttpConnection implements Runnable 
{
    private final int           id;
    private final String        url;
    private final HttpMethod    method;
    private final byte[]        requestHeaders;
    private final byte[]        body;
    
    /**
     * Milliseconds, used both as the socket connect and read timeout and as the overall deadline
     * that getState() measures from startTime.
     */
    private int             timeout;
    /**
     * May be longer than the valid data because it grows in 4096-byte steps; receivedDataLength
     * holds the real count.
     */
    private byte[]          receivedData;
    private int             receivedDataLength;
    
    /**
     * Written by the worker thread and read by the polling thread; because it is volatile, its
     * final write also makes the buffer and length written before it visible to the reader.
     */
    private volatile ConnectionState state = ConnectionState.CONNECTION_IN_PROGRESS;
    private volatile boolean stopRequested;
    
    private boolean			callNative;
    
    private long			startTime;
    private Thread			thread;
    
    public DCHttpConnection(int id, String url, int method, byte[] requestHeaders, byte[] body, int timeout, boolean callNative)
    {
        this.id = id;
        this.url = url;
        // The int is the enum ordinal: 0 NONE, 1 POST, 2 GET, 3 PUT; a value outside 0 to 3 throws
        // here.
        this.method = HttpMethod.values()[method];
        this.requestHeaders = requestHeaders;
        this.body = body;

        this.timeout = timeout;
        receivedData = null;
        receivedDataLength = 0;
        stopRequested = false;
        
        this.callNative = callNative;
        
        // Created but not started; start() must be called once to run the request.
        thread = new Thread(this);
    }
    
    /**
     * Drops the buffer so it can be collected; the state stays FINISHED_SUCCESS, so later calls to
     * getReceivedData() give null and getReceivedDataLength() gives 0.
     */
    public void clear()
    {
    	receivedData = null;
        receivedDataLength = 0;
        
        thread = null;
    }
    
    public int getID()
    {
    	return id;
    }
    
    /**
     * Only a finished success exposes the buffer; while in progress, failed or in error this
     * returns null, so a half-filled buffer is never handed out.
     */
    public byte[] getReceivedData()
    {
        switch(state)
        {
            case CONNECTION_FINISHED_SUCCESS:
                return receivedData;
                
            default:
                return null;
        }
    }
    
    public int getReceivedDataLength()
    {
        switch(state)
        {
            case CONNECTION_FINISHED_SUCCESS:
                return receivedDataLength;
                
            default:
                return 0;
        }
    }
    
    /**
     * A request that is still running, or has failed, past its deadline is reported as
     * CONNECTION_ERROR even though the worker thread may still be running; the stored state itself
     * is not changed.
     */
    public ConnectionState getState()
    {
    	if ( state != ConnectionState.CONNECTION_FINISHED_SUCCESS && isTimeout() )
    	{
    		return ConnectionState.CONNECTION_ERROR;
    	}
    	
        return state;
    }
    
    /**
     * Until start() sets startTime it is 0, so the elapsed time is the whole epoch and this
     * returns true; with a timeout of 0 it is true right after start().
     */
    public boolean isTimeout()
    {
    	return ( (System.currentTimeMillis() - startTime) >= timeout );
    }
    
    @Override
    public void run()
    {
        HttpURLConnection   connection      = null;
        InputStream         input           = null;
        OutputStream        output          = null;
        int                 receivedSize    = 0;
        
        try
        {
        	connection = (HttpURLConnection)new URL(url).openConnection();

            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            
            connection.setRequestMethod(method.getValue());
            
            // Headers
            if (requestHeaders != null)
            {
	            Pattern pattern = Pattern.compile("");
	            // The header bytes become a String in the platform charset, and each match
	            // supplies a header name and value from groups 1 and 2.
	            Matcher matcher = pattern.matcher( new String(requestHeaders) );
	            
	            while(matcher.find() )
	            {
	                connection.addRequestProperty(matcher.group(1), matcher.group(2));
	            }
            }
            
            // Content-Length and POST data
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Length", "" + body.length);
    
                output = connection.getOutputStream();
    
                output.write(body);
                output.flush();
            }
            
            // Send the request and retrieve response
            int responseCode = -1;
            // A failure to get the code is swallowed and leaves -1, so the request goes on to the
            // error-stream branch below instead of ending here.
            try
            {
            	responseCode = connection.getResponseCode();
            }
            catch (Exception response_exception)
            {
            }
            
            // The stop flag is seen only here, after the server has answered; a stopped request
            // ends as FINISHED_FAILED and the finally block still closes everything.
            if ( stopRequested )
            {
            	state = ConnectionState.CONNECTION_FINISHED_FAILED;
				return;
            }
            else 
            {
	            // Any 2xx reads the normal stream and every other code, including -1, reads the
	            // error stream, so a finished success means a body was read, not that the status
	            // was 2xx. If getErrorStream() gives null, the read below throws and the outer
	            // catch marks the request failed.
	            if (responseCode >= 200 && responseCode < 300)
	            {
	                input = connection.getInputStream();
                }
	            else
	            {
	            	input = connection.getErrorStream();
	            }
            }
            
            int     count       = 0;
            // size is the free space left in the buffer after the first receivedSize bytes.
            int     size        = 4096;
            
            receivedData = new byte[4096];
            receivedSize = 0;
            
            while(true)
            {
                // Reads into the free tail. Example: a 5000-byte body arriving as 4096 then 904
                // bytes fills the buffer first (size 0), so it is regrown to 8192 with 4096 free;
                // the second read leaves receivedSize 5000 and size 3192, and the next read
                // returns -1.
                count = input.read(receivedData, receivedSize, size);
                
                // Have we run out of data to read?
                if (count < 0)
                {
                    break;
                }
                
                // Increment how much data we've received
                receivedSize += count;
                size -= count;
                
                // If we're full, allocate more space
                if (size <= 0)
                {
                    // Allocate a new buffer and copy the old data
                    byte[] oldBuffer = receivedData;
                    // Grows by exactly 4096 bytes each time the buffer fills, copying what was
                    // read so far.
                    receivedData = new byte[receivedSize + 4096];
                    System.arraycopy(oldBuffer, 0, receivedData, 0, receivedSize);
                    size = 4096;
                }
            }
            
            // Store the received data and complete the connection
            receivedDataLength = receivedSize;

            input.close();
            // Already closed, so the cleanup below leaves it alone
            input = null;
            // Set last so the buffer and length are already in place when a reader sees success.
            state = ConnectionState.CONNECTION_FINISHED_SUCCESS;
        }
        catch(Exception exp)
        {
            // Any exception from URL parsing, connecting, writing or reading ends the request as
            // failed; no details are kept.
            state = ConnectionState.CONNECTION_FINISHED_FAILED;
        }
        finally
        {
            // Runs on every exit, including the early return after stop(), so both streams and the
            // connection are released whatever happened.
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch(Exception exp)
                {
                }
            }
            
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch(Exception exp)
                {
                }
            }
            
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
    
    public void start()
    {
    	startTime = System.currentTimeMillis();
        thread.start();
    }
    
    public void stop()
    {
        stopRequested = true;
    }
    
    public boolean shouldCallNative()
    {
    	return callNative;
    }
    
    /**
     * Native code passes the ordinal, so the order of these constants matters.
     */
    public static enum HttpMethod
    {
        METHOD_NONE("NONE"),
        METHOD_POST("POST"),
        METHOD_GET("GET"),
        METHOD_PUT("PUT");
        
        private final String value;
        
        private HttpMethod(String value)
        {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
    };
    
    /**
     * The int values are what DCHttpManager.status() returns to native code, and they differ from
     * the ordinals.
     */
    public static enum ConnectionState
    {
        CONNECTION_ERROR(-1),
        CONNECTION_IN_PROGRESS(0),
        CONNECTION_FINISHED_FAILED(1),
        CONNECTION_FINISHED_SUCCESS(2);
        
        private final int value;
        
        private ConnectionState(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return value;
        }
    };
}
