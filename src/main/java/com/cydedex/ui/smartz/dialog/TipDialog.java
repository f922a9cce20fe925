/*
 * Shows a title and text, both given to the constructor, in a dialog with the Timedialog style.
 * The strings are held until onCreate puts them into the layout's views, and the OK view closes
 * the dialog.
 */
package com.cydedex.ui.smartz.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;

/**
 * A tip from the home page: its title and text, closed with the OK button.
 */
public class TipDialog extends Dialog {

    private final String title;
    private final String content;

    /**
     * The views exist only after setContentView in onCreate, so the texts wait in these fields
     * until then.
     */
    public TipDialog(Context context, String title, String content) {
        super(context, R.style.Timedialog);
        this.title = title;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip);
        ((TextView) findViewById(R.id.tv_tip_title)).setText(title);
        ((TextView) findViewById(R.id.tv_tip_content)).setText(content);
        findViewById(R.id.tv_tip_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
