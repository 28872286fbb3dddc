/*
 * Shows activity_reward and logs the optional key_string and key_int extras. back_button returns
 * RESULT_OK with a "result_key" string extra and then closes the screen. Only a caller that
 * started this activity for a result receives that data.
 */
package com.fenvatro.jzsx;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class RewardActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward); // 加载布局

        // 获取 Intent
        Intent intent = getIntent();
        if (intent != null) {
            String receivedString = intent.getStringExtra("key_string");
            int receivedInt = intent.getIntExtra("key_int", 0);

            // 处理接收到的数据
            Log.d("RewardActivity", "Received: " + receivedString + ", " + receivedInt);
        }

        // 设置按钮的点击事件
        Button btn = findViewById(R.id.back_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建一个 Intent
                Intent intent = new Intent();
                // 设置要传递的数据
                intent.putExtra("result_key", "这是从原生页面返回的数据");
                // 设置结果并结束当前的 Activity
                setResult(RESULT_OK, intent);
                // setResult is called before finish so that the result is attached when the
                // activity closes.
                finish();
            }
        });
    }
}
