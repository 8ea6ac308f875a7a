/*
 * Plain data holder for one log record of a member's cash amount.
 */
package com.brivonix.bee.bee.api;

public class RedLog {
	public int id;//唯一生成号
	public int member_id;
	public String add_time;
	public double cash;
	public String log_type;
}
