/*
 * Holds a SKU id together with a flag for whether that item is consumed.
 */
package jp.galvino.billing;

public class BillingItemDetail {
	public String skuID;
	public boolean isConsume;
	
	public BillingItemDetail(String sku_id){
		skuID = sku_id;
	}

}
