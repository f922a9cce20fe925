/*
 * Verification-code input that draws six digit cells in a row and lays an invisible numeric
 * EditText over them to take the typing. A watcher on that field copies each character into its
 * cell after every change and marks the next empty cell as selected. Once the text is six
 * characters long, a listener set through setOnAllFilledListener receives the whole code.
 */
package com.cydedex.ui.smartz.vertify;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

/**
 * Verification code input drawn as a row of cells, one digit per cell. The digits are typed into
 * a transparent EditText lying over the cells; once every cell is filled the listener gets the
 * whole code.
 */
public class CodeView extends FrameLayout {

    /**
     * Sets both the number of cells and the length filter's limit, so the typed text can never be
     * longer than the row of cells.
     */
    private static final int CODE_LENGTH = 6;

    public interface OnAllFilledListener {
        void onAllFilled(String code);
    }

    private final TextView[] cells = new TextView[CODE_LENGTH];
    private EditText input;
    private OnAllFilledListener listener;

    public CodeView(Context context) {
        this(context, null);
    }

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Converts to pixels: at density 3, 44 dp gives 132 px, and 6 dp gives 18 px.
        int size = dp(44);
        int gap = dp(6);
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            cell.setTextColor(getResources().getColor(R.color.black));
            cell.setBackgroundResource(R.drawable.bg_code_cell);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // Only the gaps between cells get a margin, so the row is 6×44 + 5×6 = 294 dp wide.
            lp.leftMargin = i == 0 ? 0 : gap;
            row.addView(cell, lp);
            cells[i] = cell;
        }
        // The row is added before the input, so the input lies above it in the frame and receives
        // the touches and the keyboard.
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        input.setCursorVisible(false);
        // Transparent text and a hidden cursor leave the cells as the only place the digits show.
        input.setTextColor(Color.TRANSPARENT);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setLongClickable(false);
        // The watcher field is set by its initializer, which runs before this constructor body, so
        // it is not null here.
        input.addTextChangedListener(watcher);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnAllFilledListener(OnAllFilledListener listener) {
        this.listener = listener;
    }

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String code = s.toString();
            for (int i = 0; i < CODE_LENGTH; i++) {
                // For the text "123", cells 0 to 2 show 1, 2 and 3, and cells 3 to 5 are cleared.
                cells[i].setText(i < code.length() ? String.valueOf(code.charAt(i)) : "");
                // The cell at index equal to the length is the next one to fill. With empty text
                // that is cell 0; with six digits no cell is selected.
                cells[i].setSelected(i == code.length());
            }
            // This fires on every change that leaves six characters. For example, deleting the
            // last digit and typing it again calls the listener a second time.
            if (code.length() == CODE_LENGTH && listener != null) {
                listener.onAllFilled(code);
            }
        }
    };

    private int dp(float value) {
        // Adding 0.5 before the int cast rounds the positive pixel value to the nearest whole
        // pixel.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
