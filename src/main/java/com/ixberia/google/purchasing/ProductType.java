/*
 * Decides how a confirmed purchase is settled: Consumable purchases are consumed and the other
 * types acknowledged.
 */
package com.ixberia.google.purchasing;

/**
 * 商品类型 <br>
 * Product type
 */
public enum ProductType {
	Consumable,
	NonConsumable,
	Subscription
}
