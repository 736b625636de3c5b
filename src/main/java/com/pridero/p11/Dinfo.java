package com.pridero.p11;

class Dinfo {
	String kid,ktitle,kmtime,kstime,kfree;
	public void addINFO(String NewINFO,int xuhao)
	{
		if(xuhao==0)
			kid=NewINFO;
		else if(xuhao==1)
			ktitle=NewINFO;
		else if(xuhao==2)
			kmtime=NewINFO;
		else if(xuhao==3)
			kstime=NewINFO;
		else if(xuhao==4)
			kfree=NewINFO;
	}
}
