/*
 * Connects the store layer to the in-app billing helper. Setup creates the helper, and buy,
 * consume, product queries and restore each wrap one helper call in a task. Tasks run one at a
 * time on the UI thread through enqueueTask, and each billing listener ends by calling
 * runNextTask, which starts the next queued task or marks the queue idle. Purchase results pass a
 * payload check into validatePurchase, which keeps the purchase per product index so a later
 * consume can find it. Every listener first updates state flag 8 from the result code.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;

import com.billing.iab.util.IabHelper;
import com.billing.iab.util.IabResult;
import com.billing.iab.util.Inventory;
import com.billing.iab.util.Purchase;
import com.billing.iab.util.SkuDetails;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DDStoreGoogle extends DDStore {

	
	/**
	 * Returns the instance made by createInstance, or null before createInstance has run.
	 */
	public static DDStoreGoogle getInstance()
	{
		return ms_instance;
	}
	
	
	/**
	 * Replaces any earlier instance and runs setup on the new one before returning it.
	 */
	public static DDStoreGoogle createInstance()
	{
		ms_instance = new DDStoreGoogle();
		ms_instance.setup();
		return ms_instance;
	}
	
	
	/**
	 * Must be forwarded from the activity so the helper can finish the purchase flow it launched
	 * with request code 100001 and report the result to the purchase listener.
	 */
	public void activityResult( int requestCode, int resultCode, Intent data )
	{
		logMsg( "DDStoreGoogle.activityResult(" + requestCode + ", " + resultCode + ", " + data + ")" );
		m_iabHelper.handleActivityResult( requestCode, resultCode, data );
	}
	
	
	/**
	 * Starts a purchase of the product at productIndex, or asks for setup again if purchasing is
	 * not possible yet.
	 */
	public void buy( int productIndex )
	{
		logMsg( "DDStoreGoogle.buy(" + productIndex + ")" );
		
		if( canPurchase() == false )
			retrySetup();
		else
		{
			final String productId = getProductID( productIndex );
			final Activity activity = DCCore.getInstance().getActivity();
			
			// The pending id and payload are set when the task runs, not when buy is called, so a
			// queued second buy cannot overwrite the values of a flow still in progress;
			// m_purchaseFinishedListener reads both back.
			enqueueTask( new Runnable() {
				public void run()
				{
					m_pendingProductId = productId;
					m_pendingPayload = generateRandomPayload();
					
					m_iabHelper.launchPurchaseFlow( activity, productId, 100001, m_purchaseFinishedListener, m_pendingPayload );
				}
			} );
		}
	}
	
	
	/**
	 * Consumes the purchase that validatePurchase stored for this index; if none is stored,
	 * nothing is queued.
	 */
	public void consume( int productIndex )
	{
		logMsg( "DDStoreGoogle.consume(" + productIndex + ")" );
		
		if( canPurchase() == false )
			retrySetup();
		else
		{
			// consume the transient purchase kept for this product, if any
			final Purchase purchase = m_transientPurchases.get(productIndex);
			if( purchase != null )
			{
				logMsg( "Consuming transient purchase... (" + purchase + ")" );
				
				// Removed before the async consume, so a second consume call for the same index
				// finds nothing and queues no duplicate.
				m_transientPurchases.remove(productIndex);
				
				enqueueTask( new Runnable() {
					public void run()
					{
						// consume transient purchase
						m_iabHelper.consumeAsync( purchase, m_consumeFinishedListener );
					}
				} );
			}
		}
	}
	
	
	/**
	 * Lowercases the id, e.g. "Coins_Pack" becomes "coins_pack".
	 */
	protected String convertProductID( String id )
	{
		return id.toLowerCase();
	}
	
	
	protected void queryAllProducts()
	{
		logMsg( "DDStoreGoogle.queryAllProducts()" );
		
		// The id list is built now, so the queued task queries the products present at call time,
		// with details requested by the first argument true.
		final List<String> productIds = new ArrayList<String>();
		for( Product product : products )
			productIds.add( product.productId );
		
		enqueueTask( new Runnable() {
			public void run()
			{
				m_iabHelper.queryInventoryAsync( true, productIds, m_queryAllInventoryListener );
			}
		} );
	}
	
	
	/**
	 * Queries owned items without product details; m_restoreInventoryListener revalidates each one
	 * it finds.
	 */
	protected void restore()
	{
		logMsg( "DDStoreGoogle.restore()" );
		
		enqueueTask( new Runnable() {
			public void run()
			{
				m_iabHelper.queryInventoryAsync( m_restoreInventoryListener );
			}
		} );
	}
	
	
	protected void setupIAB()
	{
		logMsg( "DDStoreGoogle.setupIAB()" );
		
		DCCore core = DCCore.getInstance();
		
		// build iab helper from activity and public key
		DCLicensingGoogle licensing = (DCLicensingGoogle)core.getDCLicensing();
		// The cast assumes the core's licensing object is a DCLicensingGoogle; its public key lets
		// the helper check purchase signatures.
		m_iabHelper = new IabHelper( core.getActivity(), licensing.getPublicKey() );
		
		// disable debug logging
		m_iabHelper.enableDebugLogging( false );
		// Setup finishes asynchronously: success applies state flag 1, failure applies flag 8.
		m_iabHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished( IabResult result )
			{
				logMsg( "onIabSetupFinished(success=" + result.isSuccess() + ")" );
				
				if( result.isSuccess() == true )
					applyStateFlag( 1 );
				else
					applyStateFlag( 8 );
			}
		} );
		
		// Created here so validatePurchase and consume have a map to use once setup has been
		// called.
		m_transientPurchases = new SparseArray<Purchase>();
	}
	
	
	protected DDStoreGoogle() {}
	
	
	
	
	
	
	
	/**
	 * Keeps flag 8 in step with a billing result: success clears it, response 3 sets it, responses
	 * 5 and 6 leave it as it was, and every other failure clears it.
	 */
	private void checkResultForUnreachable2( IabResult result )
	{
		logMsg( "checkResultForUnreachable(" + result + ")" );
	
		if( result.isSuccess() )
		{
			// success so clear unreachable state
			removeStateFlag( 8 );
		}
		else
		{
			switch( result.getResponse() )
			{
				case 3:
					applyStateFlag( 8 );
					break;
					
				case 5:
				case 6:
					break;
					
				// don't know so just clear unreachable state
				default:
					removeStateFlag( 8 );
					break;
			}
		}
	}
	
	
	/**
	 * Fills price data for each product the inventory has details for, then applies flag 4 and
	 * advances the queue; on failure or with no products it only advances.
	 */
	IabHelper.QueryInventoryFinishedListener m_queryAllInventoryListener = new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished( IabResult result, Inventory inventory )
			{
				final String method = "DDStoreGoogle.m_queryAllInventoryListener.onQueryInventoryFinished";
				logMsg( method + "(result=" + result.isSuccess() + ", " + inventory + ")" );
				
				checkResultForUnreachable2( result );
	
				if( result.isFailure() )
					runNextTask();
				else if( products == null || products.length == 0 )
					runNextTask();
				else
				{
					for( int i=0; i<products.length; i++ )
					{
						String pid = products[i].productId;
						if( inventory.hasDetails(pid) )
						{
							// set price
							SkuDetails skuDetails = inventory.getSkuDetails(pid);
							
							// The price string goes to price, the micros amount to description and
							// the currency code to state; validatePurchase later passes
							// description and state on to doValidatePurchase.
							products[i].price = skuDetails.getPrice();
							products[i].description = skuDetails.getPriceAmountMicros();
							products[i].state = skuDetails.getPriceCurrencyCode();
							logMsg( "[" + i + "] " + pid + " = " + products[i].price + " (micro " + products[i].description + " " + products[i].state + ")" );
						}
					}

					// Applied whenever the query succeeded, even if no product had details.
					applyStateFlag( 4 );
					runNextTask();
				}
			}
		};
	
		
	/**
	 * Sends every owned product found by restore to validation with restored set to true.
	 */
	IabHelper.QueryInventoryFinishedListener m_restoreInventoryListener = new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished( IabResult result, Inventory inventory )
			{
				final String method = "DDStoreGoogle.m_restoreInventoryListener.onQueryInventoryFinished";
				logMsg( method + "(result=" + result.isSuccess() + ", " + inventory + ")" );
				
				checkResultForUnreachable2( result );
	
				if( result.isFailure() )
					runNextTask();
				else if( products == null || products.length == 0 )
					runNextTask();
				else
				{
					for( int i=0; i<products.length; i++ )
					{
						String pid = products[i].productId;
						if( inventory.hasPurchase(pid) )
						{
							Purchase purchase = inventory.getPurchase(pid);
							logMsg( "[" + i + "] " + pid + " sent for validation..." );
							validatePurchase( purchase, true );
						}
					}
					// Runs once after all products are sent, since validatePurchase itself queues
					// nothing.
					runNextTask();
				}
			}
		};
	
		
	IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
		{
			@Override
			public void onIabPurchaseFinished( IabResult result, Purchase purchase )
			{
				logMsg( "DDStoreGoogle.m_purchaseFinishedListener.onIabPurchaseFinished(result=" + result.isSuccess() + ", " + purchase + ")" );
				
				checkResultForUnreachable2( result );
				
				// On success the purchase is validated only if its payload equals the one made for
				// this flow in buy; a mismatch reports error -1003 for its SKU instead.
				if( result.isSuccess() )
				{
					// ensure developer payload matches
					if( purchase.getDeveloperPayload().equals( m_pendingPayload ) )
					{
						logMsg( "[" + getProductIndex( purchase.getSku() ) + "] " + purchase.getSku() + " sent for validation..." );
						validatePurchase( purchase, false );
					}
					else
						doPurchaseError( purchase.getSku(), -1003 );
						
					// Cleared on success whether or not the payload matched.
					m_pendingProductId = null;
				}
				else if( result.isFailure() )
				{
					switch( result.getResponse() )
					{
						// item already owned
						case 7:
						{
							// m_pendingProductId stays set here because checkPurchaseAlreadyBought
							// falls back to it when purchase is null; its task is queued behind
							// this one and starts from the runNextTask call below.
							checkPurchaseAlreadyBought( purchase );
							break;
						}
						
						default:
						{
							// A failed flow may deliver no purchase, so the pending id then names
							// the product in the error.
							if( purchase != null )
								doPurchaseError( purchase.getSku(), result.getResponse() );
							else
								doPurchaseError( m_pendingProductId, result.getResponse() );
								
							m_pendingProductId = null;
							break;
						}
					}
				}
				
				// done with this payload
				m_pendingPayload = null;
				
				// Runs on every outcome, so the queue moves on after each purchase flow.
				runNextTask();
			}
		};
	
		
	/**
	 * Consume results only update flag 8 and advance the queue; a failed consume does not put the
	 * purchase back into m_transientPurchases.
	 */
	IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
		{
			@Override
			public void onConsumeFinished( final Purchase purchase, IabResult result )
			{
				checkResultForUnreachable2( result );
				logMsg( "DDStoreGoogle.m_consumeFinishedListener.onConsumeFinished(" + purchase + ", result=" + result.isSuccess() + ")" );
				
				runNextTask();
			}
		};
	
	
	
	
	
	/**
	 * Re-reads inventory to confirm ownership; if owned, it shows a non-cancelable dialog whose OK
	 * button validates the owned purchase, else it reports an error with the query's response
	 * code.
	 */
	private void checkPurchaseAlreadyBought( final Purchase purchase )
	{
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( DCCore.getInstance().getActivity() );
		dialogBuilder.setTitle( "Purchase" );
		dialogBuilder.setMessage( "This item has already been purchased on your account. The existing purchase will now be revalidated." );
		dialogBuilder.setCancelable( false );
		
		logMsg( "DDStoreGoogle.checkPurchaseAlreadyBought(" + purchase + ")" );
		// Queued like any helper call; when called from the purchase listener the queue is busy,
		// so this task starts from that listener's runNextTask.
		enqueueTask( new Runnable() {
			public void run()
			{
				m_iabHelper.queryInventoryAsync( new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished( IabResult result, final Inventory inventory )
					{
						checkResultForUnreachable2( result );
						
						if( purchase != null )
						{
							if( inventory.hasPurchase( purchase.getSku() ) )
							{
								dialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
									public void onClick( DialogInterface dialog, int which )
									{
										dialog.dismiss();
										validatePurchase( inventory.getPurchase( purchase.getSku() ), false );
									}
								} );
								
								dialogBuilder.create().show();
							}
							else
							{
								// purchase is still NOT owned
								doPurchaseError( purchase.getSku(), result.getResponse() );
							}
						}
						else
						{
							// Without a purchase object, ownership is checked by the product id
							// saved when the flow was launched.
							if( inventory.hasPurchase( m_pendingProductId ) )
							{
								final Purchase p = inventory.getPurchase(m_pendingProductId);
								m_pendingProductId = null;
								
								dialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
									public void onClick( DialogInterface dialog, int which )
									{
										dialog.dismiss();
										validatePurchase( p, false );
									}
								} );
								
								dialogBuilder.create().show();
							}
							else
								doPurchaseError( m_pendingProductId, result.getResponse() );
						}
						
						// The queue advances as soon as the dialog is shown, not when OK is
						// tapped, so later tasks can run while the dialog waits.
						runNextTask();
					}
				} );
			}
		} );
	}
	
	
	/**
	 * Keeps the purchase under its product index so consume(index) can later consume it, then
	 * hands the order id, payload, signature and the product's stored micros and currency to
	 * doValidatePurchase. A second purchase of the same product replaces the earlier one in the
	 * map.
	 */
	private void validatePurchase( Purchase purchase, boolean restored )
	{
		logMsg( "DDStoreGoogle.validatePurchase(" + purchase + ")" );
		
		String productId = purchase.getSku();
		
		m_transientPurchases.put( getProductIndex( productId ), purchase );
		
		DDStore.Product product = getProduct( productId );
		doValidatePurchase( null,
							productId,
							purchase.getOrderId(),
							purchase.getDeveloperPayload(),
							purchase.getSignature(),
							product.description,
							product.state,
							restored );
	}
	
	
	/**
	 * Runs the task at once if nothing is queued or running, else queues it; each task's listener
	 * must call runNextTask, or queued tasks never start.
	 */
	private void enqueueTask( Runnable task )
	{
		if( m_pendingTasks.isEmpty() && m_taskRunning == false )
		{
			m_taskRunning = true;
			DCCore.runOnUiThread( task );
		}
		else
			m_pendingTasks.add( task );
	}
	
	
	/**
	 * Builds 64 characters, each '0' plus a value from 0 to 41, so every character lies between
	 * '0' and 'Y' in ASCII; a fresh SecureRandom is made per call.
	 */
	private static String generateRandomPayload()
	{
		SecureRandom random = new SecureRandom();
		String p = "";
		for( int i=0; i<64; i++ )
			p += (char)('0' + random.nextInt(42));
		return p;
	}
	
	
	/**
	 * Starts the oldest queued task, or marks the queue idle so the next enqueueTask runs its task
	 * at once.
	 */
	private void runNextTask()
	{
		if( m_pendingTasks.isEmpty() == false )
		{
			m_taskRunning = true;
			DCCore.runOnUiThread( m_pendingTasks.remove() );
		}
		else
			m_taskRunning = false;
	}
	
	
	
	
	
	
	/**
	 * Created in setupIAB; every task and every forwarded activity result uses it.
	 */
	private IabHelper m_iabHelper = null;
	/**
	 * Product id of the purchase flow now running, read when no purchase object arrives with the
	 * result.
	 */
	private String m_pendingProductId = null;
	/**
	 * Payload of the running purchase flow; set when the buy task runs and cleared when its
	 * listener finishes.
	 */
	private String m_pendingPayload = null;
	/**
	 * Purchases awaiting consumption, keyed by product index.
	 */
	private SparseArray<Purchase> m_transientPurchases = null;
	/**
	 * Tasks waiting for the running one to finish, in call order.
	 */
	private ConcurrentLinkedQueue<Runnable> m_pendingTasks = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * True from when a task starts until a runNextTask call finds the queue empty.
	 */
	private boolean m_taskRunning = false;
	private static DDStoreGoogle ms_instance = null;
}
