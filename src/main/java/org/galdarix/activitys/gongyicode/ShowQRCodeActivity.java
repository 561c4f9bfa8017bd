/*
 * Shows the string passed as "qrcode" both as a QR image and inside a resource text, closing at
 * once when the string is missing or empty.
 */
package org.galdarix.activitys.gongyicode;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.mining.app.zxing.encoding.EncodingHandler;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.util.StringUtil;

public class ShowQRCodeActivity extends BaseActivity {
	private static final String TAG = ShowQRCodeActivity.class.getName();
	ImageView qrcodeImage;

	public void initView() {
		String qrcode = getIntent().getStringExtra("qrcode");
		// The message is shown before finish(), and no views are set up in this case.
		if (StringUtil.isEmpty(qrcode)) {
			Toast.makeText(this, "码不存在或被删除，请联系客服人员解决。", Toast.LENGTH_SHORT).show();
			finish();
		} else {

			// Half the screen width, used for both sides of the image view.
			int iconHeight = this.getWindowManager().getDefaultDisplay().getWidth() / 2;

			qrcodeImage = (ImageView) findViewById(R.id.qrcodeImage);
			findViewById(R.id.returnBtn).setOnClickListener(this);
			qrcodeImage.setLayoutParams(new LinearLayout.LayoutParams(iconHeight, iconHeight));
			TextView qrcodeText = (TextView) findViewById(R.id.qrcodeText);

			// The resource text's $1 placeholder is replaced with the code itself.
			String text = getResources().getString(R.string.scan_qrcode_text).replace("$1", qrcode);

			qrcodeText.setText(text);

			// If encoding fails the error is logged and the image view stays without a bitmap,
			// while the text is still shown.
			try {
				qrcodeImage.setImageBitmap(EncodingHandler.createQRCode(qrcode, 120));
			} catch (WriterException e) {
				Log.e(TAG, "生成二维码失败", e);
				e.printStackTrace();
			}
		}

	}

	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.returnBtn:
			finish();
			break;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_show_qr_code;
	}
}
