package com.brivonix.bee.bee.api;

public class Paylog {
	/**
	 * Identifier for this payment record.
	 */
	public int pay_id;//唯一生成号
	public int pay_store_id;
	public int pay_member_id;
	/**
	 * Stored as float, so amounts with many digits can lose precision.
	 */
	public float pay_cash;//付款银两
	public String pay_time;//付款时间
	public int pay_status;//付款状态
	public String store_name;//商店名称
	public int pay_type;// 支付方式
	public String pay_type_name;// 支付方式名称
}
