/*
 * Shows the course name and price passed as extras and asks PayService.pay with the key and price
 * when the pay button is pressed. On failure it shows a toast and stays open, so the user can
 * press again.
 */
package com.pridero.p11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import billing.PayService;

//确认购买：显示课程名和价格，支付成功后把 payStatus 12 和 payKey 交回 Dir
public class paysel extends Activity {
	public static final int payStatus_OK = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paysel);
		Intent intent = getIntent();
		final String pkey = intent.getStringExtra("pkey");
		// A missing price becomes 0 and is shown as ￥0.
		final int pjiage = intent.getIntExtra("pjiage", 0);
		((TextView) findViewById(R.id.classname)).setText(intent.getStringExtra("pname"));
		((TextView) findViewById(R.id.price)).setText("￥" + pjiage);
		findViewById(R.id.zhiFu).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (PayService.pay(pkey, pjiage)) {
					Intent it = new Intent();
					// The caller checks this extra rather than only the result code.
					it.putExtra("payStatus", payStatus_OK);
					it.putExtra("payKey", pkey);
					setResult(RESULT_OK, it);
					finish();
				} else {
					Toast.makeText(paysel.this, "支付未完成", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
