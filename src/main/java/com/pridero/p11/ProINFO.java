/*
 * Product id, name and price; the price string must parse as an integer.
 */
package com.pridero.p11;

class ProINFO {
	String pid,pname;
	int pjiage;
	public ProINFO(String ReadID,String ReadName,String Readjg)
	{
		pid=ReadID;
		pname=ReadName;
		pjiage=Integer.valueOf(Readjg);
	}

}
