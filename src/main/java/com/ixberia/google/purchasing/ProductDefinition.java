/*
 * Immutable pair of a product ID and its ProductType, stored in GoogleBilling.productDefinitions
 * under that ID.
 */
package com.ixberia.google.purchasing;

/**
 * 商品定义 <br>
 * Product definition
 */
public class ProductDefinition {

	public final String id;
	public final ProductType type;

	public ProductDefinition(String id, ProductType type)
	{
		this.id = id;
		this.type = type;
	}
}
