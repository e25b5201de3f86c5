/*
 * Bridges in-app billing to callers of its public methods. Each method posts its work to the main
 * thread, where IabHelper queries inventory, launches a purchase or consumes one, and the listener
 * fields report results through SendMessage. Each purchase is kept in m_PurchaseArray under a
 * local index that goes out with its report, and that index must come back through
 * UnityConsumeFinished before the purchase is consumed. Initialize must run first because the
 * other methods use m_Helper.
 */
package com.Lanvenia.ToyWar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MainActivity extends CommonActivity{
	private IabHelper        m_Helper;
	/**
	 * launchPurchaseFlow tags the purchase flow with this code, and handleActivityResult uses it
	 * to recognise the matching result.
	 */
	private static final int RC_REQUEST = 10001; // 购买流程的请求码
	
	private static final String UnityFunctionSkuListFinished = "UnitySkuListFinished";
	private static final String UnityFunctionPurchaseFinished = "UnityPurchaseFinished";
	private static final String UnityFunctionConsumeFinished = "UnityConsumeFinished";
	/**
	 * Last index handed out by GetFreeIndex; it starts at 0, so the first purchase gets 1.
	 */
	private Integer m_Index = 0;
	/**
	 * Purchases awaiting consumption, keyed by the index sent in their report; only
	 * UnityConsumeFinished removes entries.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Purchase> m_PurchaseArray = new HashMap<Integer, Purchase>();

	@Override
	protected void onCreate_impl(){
	}

	@Override
	protected void onDestroy_impl(){
		// Dispose errors are swallowed so teardown continues; nulling the field makes late
		// listener callbacks return early.
		try{
			if (m_Helper != null){  
				m_Helper.dispose();  
				m_Helper = null;  
			}  
		}
		catch(Exception e){
		}
    }
	
	@Override
	protected void onActivityResult(int request, int response, Intent data){
		super.onActivityResult(request, response, data);
		Logger("onActivityResult(" + request + "," + response + "," + data);
		// When the helper claims the result, it finishes the purchase flow and calls
		// mPurchaseFinishedListener.
		if (m_Helper != null && m_Helper.handleActivityResult(request,response, data)) {
			Logger("onActivityResult handled by IABUtil.");
		}
	}
	
	public void Initialize(final String base64PublicKey, final boolean logOpen){
		// Posting to the main looper runs the helper work on the UI thread, whichever thread
		// called in.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
		@Override
		public void run() {
		try
		{
		// A new helper replaces any earlier one on each call; before the first call m_Helper is
		// null, and later methods only log the resulting exception.
		m_Helper = new IabHelper(MainActivity.this, base64PublicKey);
		m_Helper.enableDebugLogging(logOpen);
		// Setup finishes asynchronously; a failure is only logged here.
		m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Logger("Problem setting up in-app billing: " + result);
				if (!result.isSuccess()) {
					Logger("Problem setting up in-app billing: " + result);
					return;
				}
			}
		});
		}catch (Exception e) {
			Logger("Initialize is error : " + e.toString());
		}
		}});
	}
	
	public void UnityQueryInventory(final String items){
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
		@Override
		public void run() {
		try{
			//请求order
			Logger("请求未完成的交易和商品列表");
			ArrayList<String> skus = new ArrayList<String>();
			// Ids are separated by ';', so "a;b;c" queries three products.
			Collections.addAll(skus, items.split(";"));
			// Passing true requests product details as well as owned purchases, so the listener
			// receives both.
			m_Helper.queryInventoryAsync(true, skus,
					mGotInventoryListener);

		}
		catch(Exception e){
			Logger("UnityQueryInventory is error : " + e.toString());
		}
		}});
	}
	
	public void UnityConsumeFinished(final int index){
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
		@Override
		public void run() {
		try{
			Logger("完成交易 : " + index);
			// An unknown or already consumed index is ignored, so repeating a call consumes only
			// once.
			if(m_PurchaseArray.containsKey(index)){
				Purchase purchase = m_PurchaseArray.get(index);
				Logger("完成交易 : " + purchase);
				// Removed before consuming, so a failed consume is not kept here; a later
				// inventory query reports that purchase again under a new index.
				m_PurchaseArray.remove(index);
				m_Helper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
		catch(Exception e){
			Logger("UnityLaunchPurchase is error : " + e.toString());
		}
		}});
	}
	
	public void UnityLaunchPurchase(final String goodsId, final String extraData){
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
		@Override
		public void run() {
		try{
			Logger("启动购买 " + " goodid= " + goodsId + ", extraData= " + extraData);
			// extraData becomes the developer payload, which comes back in both the purchase and
			// the consume reports.
			m_Helper.launchPurchaseFlow(MainActivity.this, goodsId, RC_REQUEST,
					mPurchaseFinishedListener, extraData);
		}
		catch(Exception e){
			Logger("UnityLaunchPurchase is error : " + e.toString());
		}
		}});
	}
	
	/**
	 * Indexes only increase (0 becomes 1, then 2) and are never reused within this activity.
	 */
	private Integer GetFreeIndex(){
		m_Index = m_Index + 1;
		return m_Index;
	}
	
	/**
	 * The reported fields are joined by ':', with the JSON last so that its own colons follow the
	 * five fixed fields.
	 */
	private void PurchaseFinished(Purchase purchase){
		Integer index = GetFreeIndex();
		Logger("支付完成 index: " + index + " , " + purchase);
		m_PurchaseArray.put(index, purchase);
		SendMessage(UnityFunctionPurchaseFinished, index + ":"
    			+purchase.getSku()  + ":"
    			+purchase.getDeveloperPayload() + ":"
    			+purchase.getItemType() + ":"
    			+purchase.getSignature() + ":"
    			+purchase.getOriginalJson());
	}
	
	private void ConsumeFinished(Purchase purchase){
		// Only the sku and payload are reported, not the local index.
		SendMessage(UnityFunctionConsumeFinished, purchase.getSku() + ":" +purchase.getDeveloperPayload());
	}
	
	// Listener that's called when we finish querying the items and subscriptions
	// we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory){
			if (m_Helper == null) {
				Logger("请求未完成订单和商品列表失败 m_Helper == null");
				return;
			}
			if (result.isFailure()) {
				Logger("请求未完成订单和商品列表失败 " + result);
				return;
			}
			Logger("请求未完成订单和商品列表成功");
			// Each owned, unconsumed purchase is reported again with a new index, so one purchase
			// can be stored under several indexes.
			for (Purchase purchase : inventory.getAllPurchases()) {
				PurchaseFinished(purchase);
			}
			for (SkuDetails skuDetails : inventory.getAllSkuDetails()) {
				SendMessage(UnityFunctionSkuListFinished, skuDetails.getJson());
			}
		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase){
			Logger("交易完成返回: " + result + ", purchase: " + purchase);
			// m_Helper is null after destroy, so results arriving after disposal are dropped.
			if (m_Helper == null)return;
			if (result.isFailure()) {
				Logger("Error purchasing: " + result);
			    return;
			}
			/*
			 * sendMessage   index:sku:developpay:type:sign:orginal
			 * index为本地交易序号 sku为商品ID developpay为开发者校验码 type为商品类型 sign为google签名 orginal为原始JSON
			 */
			PurchaseFinished(purchase);
		}
	};
	
	// Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	Logger("消耗完成. Purchase: " + purchase + ", result: " + result);
            if (m_Helper == null) return;
            if (!result.isSuccess()) {
            	Logger("Error while consuming: " + result);
                return;
            }
            // ConsumeFinished runs only after a successful consume.
            ConsumeFinished(purchase);
        }
    };
}
