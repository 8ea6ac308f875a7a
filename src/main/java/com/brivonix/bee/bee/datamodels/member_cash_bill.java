package com.brivonix.bee.bee.datamodels;

/**
 * Bill record; every field except id is kept as a String exactly as received.
 */
public class member_cash_bill {
	public int id;
	public String member_bill_cash;//	设置账单额度
	public String member_bill_create_time;//	账单生成时间
	public String member_bill_expiration;//	账单到期时间
	public String member_bill_month;//	账期月份
	public String member_bill_pay;//	实际账单
	public String member_bill_paymethod;//	支付方式
	public String member_bill_rate;//	持有量利率
	public String member_bill_status;//	账单状态
}
