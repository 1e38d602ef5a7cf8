/*
 * Unity's side of billing: GoogleBilling and its helpers report connection, product details,
 * purchase, restore and verification results through these methods, and use ShowLog for
 * diagnostics.
 */
package com.ixberia.google.purchasing;

/**
 * 支付回调接口, 由Unity实现 <br>
 * Payment callback interface, implemented by Unity
 */
public interface IBilling {

	void ShowLog(String message);

	void OnInitFailed(String error);

	void OnInitSuc(String productDetailsJson);

	void OnPurchaseFailed(String productID, String failureReason);

	void OnPurchaseSuc(String receiptData);

	void OnQueryPurchasesOk();

	void OnRestoreTransactions();

	void OnVerification(String receiptData);
}
