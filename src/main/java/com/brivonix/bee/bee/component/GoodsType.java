/*
 * Plain data holder for a product category: id, name and owning store id.
 */
package com.brivonix.bee.bee.component;

// 商品分类
public class GoodsType {
    public int goods_type_id;
    public String goods_type_name;
    public int goods_type_store;
}
