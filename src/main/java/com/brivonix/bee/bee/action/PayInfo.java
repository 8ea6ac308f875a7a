/*
 * A plain data holder for one scanned-code payment, holding the trade code id, the store's contact
 * details and the cash amounts, with no behaviour of its own.
 */
package com.brivonix.bee.bee.action;

// 扫码支付的交易信息，由 StoreInfo.pullPayinfo 填写
public class PayInfo {
	public int trade_code_id;
	public int store_id;
	public String store_name;
	public String store_address;
	public String store_email;
	public String store_phone;
	public double pay_cash;
	public double dopay_cash;
	public int can_pay;
	public double can_use_cash;
	public String pay_info;
	public double can_discount_cash;
	public double rate_cash;
	public double red_cash;
}
