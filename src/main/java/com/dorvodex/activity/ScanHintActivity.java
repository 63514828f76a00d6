/*
 * Guides a payment through the app with package com.tencent.mm. With a qrcode extra the screen
 * shows the favorite hint, and the pay button saves the link there as a favorite; without one it
 * shows the scan hint. Either way, the pay button then opens that app's launcher screen, and
 * over_btn simply closes.
 */
package com.dorvodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.util.AppUtils;

import java.io.File;

public class ScanHintActivity extends BaseActivity implements View.OnClickListener {
    private File qrFile;

    private Button payButton;
    private String qrCode;
    /**
     * Built on the first pay tap and reused after that, so the favorite is sent only once and
     * later taps just reopen the launcher with no delay.
     */
    private Runnable favoriteRunnable;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_change, R.anim.zoom_out);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pay_btn) {
            try {
                long delay = 0;
                if (favoriteRunnable == null) {
                    if (!AppUtils.isEmpty(qrCode)) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.AddFavoriteUI");
                        intent.putExtra(Intent.EXTRA_TEXT, "更新时间：" + AppUtils.formatCurrentTime("yyyy/MM/dd HH:mm:ss") +
                                "\n【" + getString(R.string.app_name) + "】点击链接即可支付\n" + qrCode);
                        startActivity(intent);
                        // The launcher opens 600 ms after the favorite screen is started. With no
                        // qrCode nothing is sent and the delay stays 0.
                        delay = 600;
                    }
                    favoriteRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The scanner-shortcut extra is added only when there is no link to
                            // favorite.
                            if (AppUtils.isEmpty(qrCode)) {
                                intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                            }
                            startActivity(intent);
                        }
                    };
                }
                payButton.postDelayed(favoriteRunnable, delay);
                Toast.makeText(this,
                        "微信支付链接已收藏，请前往收藏支付！",
                        Toast.LENGTH_LONG).show();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "下单失败！", Toast.LENGTH_SHORT).show();
            }
        } else if (id != R.id.over_btn) {
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_hint);
        overridePendingTransition(R.anim.zoom_in, R.anim.no_change);
        qrFile = new File(AppUtils.getExternalStoragePath()
                + "/Download/qhbqrpay.png");
        qrCode = getIntent().getStringExtra("qrcode");
        // The qrcode extra decides which hint block is shown; an empty or missing value counts as
        // no link.
        if (AppUtils.isEmpty(qrCode)) {
            findViewById(R.id.scan_lin).setVisibility(View.VISIBLE);
            findViewById(R.id.favorite_lin).setVisibility(View.GONE);
        } else {
            findViewById(R.id.scan_lin).setVisibility(View.GONE);
            findViewById(R.id.favorite_lin).setVisibility(View.VISIBLE);
        }
        payButton = (Button) findViewById(R.id.pay_btn);
        payButton.setOnClickListener(this);
        findViewById(R.id.over_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
