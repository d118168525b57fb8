/*
 * Tracks HTTP requests started on behalf of native code, keyed by an increasing int id. request()
 * starts a DCHttpConnection and stores it, status() lets the caller poll its state, and pump()
 * hands finished results to native callbacks and then forgets them. cancel() forgets a request at
 * once without any callback.
 */
package com.elritia.phoenix;

import android.util.SparseArray;

import java.util.ArrayList;

public class DCHttpManager
{
    /**
     * An entry leaves either in pump() once it has finished or in cancel().
     */
    private SparseArray<DCHttpConnection>   connections;
    /**
     * Lets pump() remove entries after its scan, because removing during the keyAt loop would
     * shift later indices and skip entries.
     */
    private ArrayList<Integer>				completedIds;
    private int                             nextId;
    
    public DCHttpManager()
    {
    	connections = new SparseArray<DCHttpConnection>();
    	completedIds = new ArrayList<Integer>();
    	
        nextId = 0;
        
        nativeInit();
    }
    
    /**
     * Ids start at 0 and are never reused within one manager.
     */
    private int allocateId()
    {
        int id = nextId;
        nextId++;
        
        return id;
    }
    
    private native void nativeInit();
	private native void nativeOnConnectionComplete(int id, byte[] result, int resultLen);
	private native void nativeOnConnectionFailed(int id);
    
	/*
	 * Returns the current licensing status, or 0 if licensing is not available.
	 */
	public static int requestConnect()
	{
        DCCore dcCore = DCCore.getInstance();
        if (dcCore != null)
        {
        	DCLicensing licensing = dcCore.getDCLicensing();
        	if (licensing != null)
        	{
                return licensing.getLicenseStatus();
        	}
        }
        return 0;
	}
    
    /**
     * The worker thread keeps running until its response arrives; since the entry is gone, pump()
     * never reports it and status() returns -1.
     */
    public void cancel(int id)
    {
    	DCHttpConnection connection = connections.get(id);
    	if (connection != null)
	        {
	    		connection.stop();
	            connections.remove(id);
	        }
    }
    
    public void pump()
    {
    	int size = connections.size();
    	for ( int i=0; i<size; i++ )
    	{
    		int id = connections.keyAt(i);
    		DCHttpConnection connection = connections.get(id);
    		if ( connection != null )
    		{
		        switch(connection.getState())
		        {
		        	case CONNECTION_ERROR:
		        	case CONNECTION_FINISHED_FAILED:
                        // If the worker is still running after a timeout, this flag makes it give
                        // up once the response code arrives.
                        connection.stop();
	            		if ( connection.shouldCallNative() ) {
		            		nativeOnConnectionFailed(id);
	            		}
	                    // remove when we're done
	                    completedIds.add( Integer.valueOf(id) );
	                    break;
		            
		            case CONNECTION_FINISHED_SUCCESS:
		            	if ( connection.shouldCallNative() ) {
		            		nativeOnConnectionComplete( id, connection.getReceivedData(), connection.getReceivedDataLength() );
		            	}
		            	// Releases the buffer once native code has been given it.
		            	connection.clear();
	                    // remove when we're done
	                    completedIds.add( Integer.valueOf(id) );
	                    break;
		        }
    		}
    	}
    	
    	if ( !completedIds.isEmpty() ) 
    	{
    		// Each Integer is unboxed to the int key.
    		for (Integer id : completedIds)
    		{
    			connections.remove( id );
    		}
    		completedIds.clear();
    	}
    }
    
    public int request(String url, int method, byte[] requestHeaders, byte[] body, int timeout, boolean callNative)
    {
        int connectionId = allocateId();
        
        DCHttpConnection connection = new DCHttpConnection(connectionId, url, method, requestHeaders, body, timeout, callNative);
        // Started before it is stored, so the timeout clock runs from this call.
        connection.start();
        
        connections.put(connectionId, connection);
        
        return connectionId;
    }
    
    public int status(int id)
    {
    	DCHttpConnection connection = connections.get(id);
        if (connection != null)
        {
            return connection.getState().getValue();
        }
        else
        {
            // Unknown ids, including ones already removed by pump() or cancel(), read as
            // CONNECTION_ERROR (-1).
            return DCHttpConnection.ConnectionState.CONNECTION_ERROR.getValue();
        }
    }
}
