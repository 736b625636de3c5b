/*
 * Holds one split "uid,value,info" unit. info becomes "" when the array has only two items, and
 * toString rejoins the fields with commas.
 */
package com.pridero.p11;

//一课的成绩：课号,分数,说明
class cj_u_INFO {
	String uid, value, info;

	public cj_u_INFO(String[] items) {
		uid = items[canshu.cj_u_id];
		value = items[canshu.cj_u_value];
		info = items.length > canshu.cj_u_info ? items[canshu.cj_u_info] : "";
	}

	public String toString() {
		return uid + "," + value + "," + info;
	}
}
