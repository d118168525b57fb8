/*
 * Base for an in-app store that tracks setup progress in a bit set, enables or disables purchases
 * in native code as bits change, and forwards purchase results to native code. Subclasses supply
 * setupIAB(), queryAllProducts(), buy, consume and restore, and report results through
 * doValidatePurchase() and doPurchaseError(), which only queue them. update() must be called
 * repeatedly: it retries a backed-off setup when its time comes, and otherwise delivers at most
 * one queued validation and one queued error per call.
 */
package com.elritia.phoenix;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DDStore
{
	protected class Product
	{
		public String productId;
		public String price;
		public String description;
		public int state;
	};
	
	private class PurchaseValidation
	{
		public String productId;
		public String purchaseData;
		public String signature;
		public String orderId;
		public String token;
		public String packageName;
		public int purchaseState;
		public boolean autoRenewing;
	};
	
	private class PurchaseError
	{
		public String productId;
		public int errorCode;
	};
	
	/**
	 * Null until setupProducts(); an index into this array is the product index that every lookup
	 * uses.
	 */
	protected Product[] products;
	private int storeId;

	// bit 1: IAP enabled, bit 2: products set up, bit 4: pending, bit 8: retry backoff
	private int stateFlags;
	
	/**
	 * Wall-clock ms at which update() retries setup; 0 means no retry is scheduled.
	 */
	private long retryTime;

	/**
	 * Thread-safe queues, so results can be added from another thread and drained in update().
	 */
	private ConcurrentLinkedQueue<PurchaseValidation> pendingValidations;
	private ConcurrentLinkedQueue<PurchaseError> pendingErrors;
	
	protected DDStore()
	{
		products = null;
		stateFlags = 0;
		retryTime = 0;
		
		storeId = 0;
		
		pendingValidations = new ConcurrentLinkedQueue<PurchaseValidation>();
		pendingErrors = new ConcurrentLinkedQueue<PurchaseError>();
		
		logMsg("DDStore.<init>()");
	}
	
	protected static void logMsg(String msg)
	{
	}
	
	public abstract void buy(int productIndex);
	public abstract void consume(int productIndex);
	protected abstract void restore();

	protected boolean canPurchase()
	{
		// Bit 4 is ignored, so 3 and 7 allow purchases, while any state with bit 8 set or bit 1 or
		// 2 missing does not; for example 11 & ~4 is 11, not 3.
		return (stateFlags & ~4) == 3; 
	}

	protected String convertProductID(String productId)
	{
		return productId;
	}
	
	protected void applyStateFlag(int stateFlag)
	{
		logMsg("DDStore.applyStateFlag(" + stateFlag + ")");
		// Does nothing if the flag is already set, so native code is not told twice.
		if ((stateFlags & stateFlag) != stateFlag)
		{
			switch(stateFlag)
			{
				case 1: nativeEnableIAP(true); break;
				case 8: 
					nativeEnableIAP(false); 
					// The retry falls due 10 s later, when update() calls retrySetup().
					retryTime = System.currentTimeMillis() + 10000;
					break;
				default: break;
			}
			
			stateFlags |= stateFlag;
			
			// Only bits 1 and 2 together, with nothing else, start the product query; if bit 4 or
			// 8 is also set it waits.
			if ( stateFlags == 3 )
			{
				// query all products 
				queryAllProducts();
			}
		}
	}
	
	protected abstract void queryAllProducts();
	
	protected void removeStateFlag(int stateFlag)
	{
		logMsg("DDStore.removeStateFlag(" + stateFlag + ")");
		if ((stateFlags & stateFlag) != 0)
		{
			switch(stateFlag)
			{
				case 1: nativeEnableIAP(false); break;
				// Leaving backoff re-enables native IAP only if IAP was enabled.
				case 8: if ((stateFlags & 1) != 0) nativeEnableIAP(true); break;
			 	default: break;
			}
			
			stateFlags &= ~stateFlag;
		
			// Losing bit 1 restarts setup; otherwise, with products set up and bit 4 clear, the
			// products are queried again. For example, 11 without 8 is 3, and 3 & 6 is 2, so a
			// query runs; 9 without 8 is 1, and nothing more happens.
			if ((stateFlags & 1) == 0)
			{
				setupIAB();
			}
			else if ( (stateFlags & 6) == 2 )
			{
				// query all products 
				queryAllProducts();
			}
		}	
	}
	
	protected void doPurchaseError(String productId, int errorCode)
	{
		PurchaseError err = new PurchaseError();
		err.productId = productId;
		err.errorCode = errorCode;
		
		pendingErrors.add(err);
	}
	
	protected void doValidatePurchase(String productId, String purchaseData, String signature, String orderId, String token, String packageName, int purchaseState, boolean autoRenewing)
	{
		PurchaseValidation val = new PurchaseValidation();
		val.productId = productId;
		val.purchaseData = purchaseData;
		val.signature = signature;
		val.orderId = orderId;
		val.token = token;
		val.packageName = packageName;
		val.purchaseState = purchaseState;
		val.autoRenewing = autoRenewing;
	
		pendingValidations.add(val);
	}
	
	protected native void nativeEnableIAP(boolean enabled);
	
	protected native void nativeInit();
	
	private native void nativePurchaseError(String productId, int errorCode);
	
	private native void nativeValidatePurchase(String productId, String purchaseData, String signature, String orderId, String token, String packageName, int purchaseState, boolean autoRenewing);
	
	public Product getProduct(int productIndex)
	{
		if (products != null && productIndex >= 0 && productIndex < products.length && products[productIndex] != null)
		{
			return products[productIndex];
		}
		else
		{
			return null;
		}
	}
	
	public Product getProduct(String productId)
	{
		// An unknown id gives index -1 and so null.
		return getProduct(getProductIndex(productId));
	} 
	
	public String getProductID(int productIndex)
	{
		Product product = getProduct(productIndex);
		return product != null ? product.productId : null;
	}
	
	public int getProductIndex(String productId)
	{
		// Needs setupProducts() to have run first; ids are compared in their converted form, so
		// productId must be converted too.
		for (int i = 0; i < products.length; i++)
		{
			if (products[i].productId.equals(productId))
			{
				return i;
			}
		}
		return -1;
	}
	
	public String getProductPrice(int productIndex)
	{
		Product product = getProduct(productIndex);
		return product != null ? product.price : null;
	}
	
	public String getProductPrice(String productId)
	{
		return getProductPrice(getProductIndex(productId));
	} 
	
	protected boolean isSetupComplete()
	{
		// Exactly bits 1, 2 and 4, with no backoff.
		return stateFlags == 7; 
	}
	
	protected void retrySetup()
	{
		logMsg("retrySetup()");
		DCCore dcCore = DCCore.getInstance();
		
		// Offline keeps the backoff and checks again in 10 s; online clears it, which may restart
		// setup or a product query.
		if (dcCore.getDCReachability().isReachable())
		{
			retryTime = 0;
			removeStateFlag(8);
		}
		else
		{
			retryTime = System.currentTimeMillis() + 10000;
		}
	}
	
	protected abstract void setupIAB();
	
	protected void setup()
	{
		logMsg("DDStore.setup()");
		
		// Setup is started before native init.
		setupIAB();
		nativeInit();
	}
	
	public void setupProducts(int storeId, String[] productIDs)
	{
		logMsg("DDStore.setupProducts(" + storeId + "");

		this.storeId = storeId;
		
		this.products = new Product[productIDs.length];
		for (int i = 0; i < products.length; i++)
		{
			products[i] = new Product();
			// Stored in the subclass's converted form; price and description start null and state
			// starts at -1 until filled in.
			products[i].productId = convertProductID(productIDs[i]);
			products[i].price = null;
			products[i].description = null;
			products[i].state = -1;
		
			logMsg("[" + i + "] = " + productIDs[i]);
		}
		
		// If IAP is already enabled and no other bits are set, this makes the flags 3 and starts
		// the product query.
		applyStateFlag(2);
	}
	
	public void update()
	{
		// When a due retry runs, the queues are left for a later call.
		if (retryTime != 0 && System.currentTimeMillis()>= retryTime)
		{
			retrySetup();
		}
		else
		{
			if (!pendingValidations.isEmpty())
			{
				// One item per queue per call, so a burst of results is spread over several
				// update() calls.
				PurchaseValidation val = pendingValidations.remove();
				nativeValidatePurchase(val.productId, val.purchaseData, val.signature, val.orderId, val.token, val.packageName, val.purchaseState, val.autoRenewing);
			}
			
			if (!pendingErrors.isEmpty())
			{
				PurchaseError err = pendingErrors.remove();
				nativePurchaseError(err.productId, err.errorCode);
			}
		}
	}
}
