/*
 * Plain data holder for a school: numeric id and display name.
 */
package com.brivonix.bee.bee.component;

// 学校
public class School {
    public int school_id;
    public String school_name;
}
