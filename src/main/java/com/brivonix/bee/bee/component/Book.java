/*
 * Plain data holder for one order: contact, pickup address, price, payment and status fields,
 * store display names, and its line items in bookGoodsList.
 */
package com.brivonix.bee.bee.component;

import java.util.ArrayList;

public class Book {
    public int booking_id; // Id
    public int booking_member_id; // 用户ID
    public String booking_link_name; // 联系人
    public String booking_phone; // 电话
    public String booking_address; // 取货地址
    public double booking_price; // 总价
    public int booking_pay_method; // 支付方式ID
    public int booking_pay_status; // 支付状态
    public String payinfo; // 支付信息
    public int booking_status; // 订单状态
    public String booking_create_time; // 创建时间
    public String booking_update_time; // 更新时间
    public int booking_store_id; // 店铺id
    public String store_name;
    public String store_image;
    public String store_address;
    public String status_name;
    public String pay_method_name;
    public String pay_status_name;
    public ArrayList<BookGoods> bookGoodsList = new ArrayList<BookGoods>();
    /**
     * Returns 0 if bookGoodsList has been set to null; it counts list entries, not the quantities
     * inside them.
     */
    public int getGoodsNum(){
        return bookGoodsList!=null?bookGoodsList.size():0;
    }
}
