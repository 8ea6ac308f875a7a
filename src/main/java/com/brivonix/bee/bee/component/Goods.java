/*
 * Plain data holder for one product: id, status, price, owning store, buy and view counters,
 * image, name, description, creation time and type.
 */
package com.brivonix.bee.bee.component;

public class Goods {
    public int goods_id;
    public int goods_status;
    public double goods_price;
    public int goods_store;
    public int goods_buy;
    public int goods_view;
    public String goods_image;
    public String goods_name;
    public String goods_content;
    public String goods_createtime;
    public int goods_type;
}
