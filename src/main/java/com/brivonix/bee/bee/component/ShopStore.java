/*
 * Plain data holder for a store profile: identity, contact and status fields, the current
 * promotion (active_*), opening state, discount rates, and service and description text.
 */
package com.brivonix.bee.bee.component;

public class ShopStore {
    /**
     * is_online_shop and index start at 0 and store_intro at an empty string; the other object
     * fields, including the Double rates, stay null until assigned.
     */
    public int is_online_shop = 0;
    public int index = 0;
    public int store_id;
    public int active_id;
    public int active_method;
    public int active_min_cash;
    public int active_rate;
    public String active_title;
    public String store_username;
    public String store_email;
    public String store_name;
    public String store_phone;
    public String store_icon;
    public String store_address;
    public String store_contact;
    public String store_manager;
    public int store_status;

    public int opening_status;
    public String opening_text;

    public Double discount_rate;
    public Double discount_usu_rate;

    public String at_1;
    public String at_2;
    public String at_3;
    public String at_4;
    public String at_5;
    public String at_6;

    public String store_service;
    public String store_desc;
    public String store_intro = "";
    public String store_offline_active;
}
