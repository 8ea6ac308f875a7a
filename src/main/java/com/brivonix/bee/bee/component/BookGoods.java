/*
 * Plain data holder for one order line, linking it to its order, store and product, with name,
 * unit price and quantity.
 */
package com.brivonix.bee.bee.component;

public class BookGoods {
    // 订单商品ID
    public int booking_goods_id;
    // 所属订单ID
    public int booking_goods_booking;
    // 所属店铺
    public int booking_goods_store;
    // 所属商品
    public int booking_goods_goods;
    // 商品名称
    public String booking_goods_name;
    // 商品价格
    public double booking_goods_price;
    // 商品数量
    public int booking_goods_num;
}
