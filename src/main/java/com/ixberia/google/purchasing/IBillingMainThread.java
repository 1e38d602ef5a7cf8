/*
 * Forwards billing results to the iBilling callback held by the GoogleBilling singleton, running
 * each call on the UI thread of the activity from AppTools. Methods that carry data first store it
 * in a field, and the posted lambda reads that field when it runs.
 */
package com.ixberia.google.purchasing;

import com.ixberia.sdk.AppTools;

/**
 * 在MainThread中回调IBilling接口函数 <br>
 * Callback IBilling interface functions in MainThread
 */
public class IBillingMainThread {

	
	/**
	 * Each field holds the latest value given to its method, so a lambda delivers whatever the
	 * field holds when it runs.
	 */
	String initFailStr;
	String initSucStr;
	String f_productID;
	String f_failureReason;
	String pSucreceiptData;
	String pVerificationReceiptData;
	
	public void OnInitFailed(String jsonCallbackData)
	{
		initFailStr = jsonCallbackData;
		AppTools.GetActivity().runOnUiThread(()->GoogleBilling.getInstance().iBilling.OnInitFailed(initFailStr));
	}

	public void OnInitSuc(String jsonCallbackData)
	{
		initSucStr = jsonCallbackData;

		AppTools.GetActivity().runOnUiThread(()->GoogleBilling.getInstance().iBilling.OnInitSuc(initSucStr));
	}

	/**
	 * Both values are read by one posted lambda.
	 */
	public void OnPurchaseFailed(String productID,String failureReason)
	{
		f_productID = productID;
		f_failureReason = failureReason;
		AppTools.GetActivity().runOnUiThread(()->GoogleBilling.getInstance().iBilling.OnPurchaseFailed(f_productID,f_failureReason));
	}

	public void OnPurchaseSuc(String jsonCallbackData)
	{
		pSucreceiptData = jsonCallbackData;
		AppTools.GetActivity().runOnUiThread(()->GoogleBilling.getInstance().iBilling.OnPurchaseSuc(pSucreceiptData));
	}

	/**
	 * With no data to carry, nothing is stored before posting.
	 */
	public void OnQueryPurchasesOk()
	{
		AppTools.GetActivity().runOnUiThread(()->GoogleBilling.getInstance().iBilling.OnQueryPurchasesOk());
	}

	public void OnRestoreTransactions()
	{
		AppTools.GetActivity().runOnUiThread(()->GoogleBilling.getInstance().iBilling.OnRestoreTransactions());
	}

	public void OnVerification(String jsonCallbackData)
	{
		pVerificationReceiptData = jsonCallbackData;
		AppTools.GetActivity().runOnUiThread(()->GoogleBilling.getInstance().iBilling.OnVerification(pVerificationReceiptData));
	}

}
