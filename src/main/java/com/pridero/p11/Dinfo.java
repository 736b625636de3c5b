/*
 * Holds five text fields of one record; addINFO stores a value in the field whose canshu constant
 * matches.
 */
package com.pridero.p11;

class Dinfo {
	String kid,ktitle,kmtime,kstime,kfree;
	public void addINFO(String NewINFO,int xuhao)
	{
		if(xuhao==canshu.keUID)
			kid=NewINFO;
		else if(xuhao==canshu.keTitle)
			ktitle=NewINFO;
		else if(xuhao==canshu.keMtime)
			kmtime=NewINFO;
		else if(xuhao==canshu.keStime)
			kstime=NewINFO;
		else if(xuhao==canshu.keFree)
			kfree=NewINFO;
	}
}
