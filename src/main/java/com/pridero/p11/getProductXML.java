/*
 * Reads every <string> text of the product XML through loadDirP.ReadStrings. It groups the texts
 * five at a time into ProINFO records keeping the id, name and pay info, then posts
 * msg_proINFO_XML_ok.
 */
package com.pridero.p11;

import android.os.Handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

//产品信息 product.pay：每个产品五项 p_id,p_name,p_appid,p_payinfo,p_style
class getProductXML {
	public List<ProINFO> ProductArray = new ArrayList<ProINFO>();

	public getProductXML(InputStream xmlData, Handler handler) {
		List<String> strings = loadDirP.ReadStrings(xmlData);
		// i + 4 < size drops an incomplete last group: 12 strings give 2 products.
		for (int i = 0; i + 4 < strings.size(); i += 5) {
			ProductArray.add(new ProINFO(strings.get(i + canshu.p_id), strings.get(i + canshu.p_name),
					strings.get(i + canshu.p_payinfo)));
		}
		canshu.HandleMSG(handler, canshu.msg_proINFO_XML_ok);
	}
}
