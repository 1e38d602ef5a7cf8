package com.ixberia.google.purchasing;

/**
 * 购买管道接口 <br>
 * Purchasing
 */
public class Purchasing {

	/**
	 * 拉起支付 <br>
	 * start payment
	 * @param productID 产品id <br> Product ID
	 * @param userId 用户标识 <br> user Id
	 */
	public static void BuyProduct(String productID, String userId)
	{
		GoogleBilling.getInstance().BuyProduct(productID, userId);
	}
	
	/**
	 * 确认订单 <br>
	 * confirm order
	 * @param productID 等待确认的订单的产品id <br> Product ID of the purchase that waits for confirmation
	 */
	public static void ConfirmPendingPurchase(String productID)
	{
		GoogleBilling.getInstance().OnConfirmPendingPurchase(productID,true);
	}
	
	/**
	 * 初始化接口<br>
	 * init function
	 * @param iBilling 支付回调接口 <br> Payment callback interface
	 * @param publicKey 公钥 <br> public Key
	 * @param demoGameType 游戏类型 <br> game type
	 */
	public static void Init(IBilling iBilling, String publicKey,int demoGameType)
	{
		// initialize takes the public key before the callback interface, the reverse of Init's own
		// parameter order.
		GoogleBilling.getInstance().initialize(publicKey, iBilling,demoGameType);
	}
	
	/**
	 * 恢复订单 <br>
	 * Restore transactions
	 */
	public static void RestoreTransactions()
	{
		GoogleBilling.getInstance().RestoreTransactions();
	}
	
	
}
