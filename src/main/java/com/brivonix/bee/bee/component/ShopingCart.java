/*
 * Holds an order in progress: delivery and payment fields plus goods quantities in a SparseArray
 * keyed by goods id. add accumulates quantities, get reads them with 0 for absent ids, and reset
 * clears the user, the red-cash flag and all quantities.
 */
package com.brivonix.bee.bee.component;

import android.util.SparseArray;

public class ShopingCart {
	int userid=0;//会员id
	int store_id=0;//店铺id
	public String booking_address="";//收货地址
	public String booking_phone="";//手机
	public String booking_link_name="";//联系人
	public int booking_pay_method;//支付方法
	public boolean is_red_cash_pay=false;
	public String pay_password="";
	public int active_id=0;
	public SparseArray<Integer> map;

	{
		map = new SparseArray();//商品数量列表
	}
	public ShopingCart() {
		super();
	} 
	ShopingCart(int userid) {
		super();
		this.setUserid(userid);
	}
	
	public void setUserid(int userid) {
		this.userid=userid;
	}
	public void add(int goods_id,int num){
		// An absent id starts from 0, so add(7,2) then add(7,3) stores 5. A negative num lowers
		// the count, and nothing stops it going below 0.
		Integer number_old = map.get(goods_id);
		if(number_old==null){
			number_old=0;
		}

		map.put(goods_id, number_old+num);
	}
	public int get(int goods_id){
		return (map.get(goods_id) == null)?0:map.get(goods_id);
	}
	public int getStore_id() {
		return store_id;
	}
	public void setStore_id(int store_id) {
		this.store_id = store_id;
	}
	public void reset() {
		this.setUserid(0);
		this.is_red_cash_pay=false;
		this.map.clear();
	}
}
