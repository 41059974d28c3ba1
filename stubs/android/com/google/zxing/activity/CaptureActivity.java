// Stand-in for the QR scanner activity: there is no camera, so the code is typed into a text
// field; the button returns it as RESULT_OK under "qrcode_result" and finishes.
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    /** The result extra the callers read. */
    public static final String EXTRA_RESULT = "qrcode_result";
    /** View id of the text field. */
    public static final int ID_INPUT = 0x00c0de01;
    /** View id of the button. */
    public static final int ID_DONE = 0x00c0de02;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setId(ID_INPUT);
        input.setHint("QR code");
        input.setSingleLine(true);
        Button done = new Button(this);
        done.setId(ID_DONE);
        done.setText("OK");
        done.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT, input.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        });
        root.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
