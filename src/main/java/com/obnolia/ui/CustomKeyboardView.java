/*
 * An on-screen keyboard whose keys are built in code. It inflates view_custom_keyboard, then fills
 * keyboard_layout with one horizontal row per entry in keys, and each key is a Button tagged with
 * its label and handled by this view's onClick. onClick edits the text held in displayText and
 * reports each change through onInputChanged; DONE hands the current text to onDone instead.
 * getText, setText and clear work on that same displayText.
 */
package com.obnolia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolia.R;

public class CustomKeyboardView extends LinearLayout implements View.OnClickListener {
    
    private EditText inputField;
    private TextView displayText;
    /**
     * May be null; each callback site checks it first, so the keyboard works before a listener is
     * set.
     */
    private OnKeyboardListener listener;
    
    /**
     * Each label is also the button's tag; SPACE, CLEAR, DELETE and DONE are commands matched in
     * onClick and sized in createKeyButton, and every other label is appended literally, so a new
     * command must be added in both places.
     */
    private String[][] keys = {
        {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
        {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
        {"A", "S", "D", "F", "G", "H", "J", "K", "L", "@"},
        {"Z", "X", "C", "V", "B", "N", "M", ".", "-", "_"},
        {"SPACE", "CLEAR", "DELETE", "DONE"}
    };

    public CustomKeyboardView(Context context) {
        super(context);
        init(context);
    }

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // Attaching to this view makes the inflated children its own, so the findViewById calls
        // that follow can find display and keyboard_layout.
        LayoutInflater.from(context).inflate(R.layout.view_custom_keyboard, this, true);
        
        displayText = findViewById(R.id.keyboard_display_text);
        
        setupKeyboard();
    }

    private void setupKeyboard() {
        LinearLayout keyboardLayout = findViewById(R.id.keyboard_layout);
        
        for (String[] row : keys) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(HORIZONTAL);
            // Full-width rows let the zero-width weighted buttons divide the row width among them.
            rowLayout.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            
            for (String key : row) {
                Button button = createKeyButton(key);
                rowLayout.addView(button);
            }
            
            keyboardLayout.addView(rowLayout);
        }
    }

    private Button createKeyButton(String key) {
        Button button = new Button(getContext());
        button.setText(key);
        button.setTag(key);
        button.setOnClickListener(this);
        button.setFocusable(true);
        // Buttons can take D-pad focus, but a touch fires the click without first moving focus to
        // the button.
        button.setFocusableInTouchMode(false);
        
        LayoutParams params;
        if (key.equals("SPACE") || key.equals("CLEAR") || key.equals("DELETE") || key.equals("DONE")) {
            // Command keys get weight 2, but they share the bottom row only with each other, so
            // each takes a quarter of it; in the ten-key rows each key takes a tenth.
            params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f);
        } else {
            params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        }
        params.setMargins(4, 4, 4, 4);
        button.setLayoutParams(params);
        
        if (key.equals("DONE")) {
            button.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
        } else if (key.equals("DELETE") || key.equals("CLEAR")) {
            button.setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
        }
        
        return button;
    }

    @Override
    public void onClick(View v) {
        // The tag was set to the label in createKeyButton, so this cast holds for every button
        // this view creates.
        String key = (String) v.getTag();
        String currentText = displayText.getText().toString();
        
        switch (key) {
            case "SPACE":
                appendText(" ");
                break;
            case "DELETE":
                // DELETE on empty text does nothing and sends no notification.
                if (!currentText.isEmpty()) {
                    displayText.setText(currentText.substring(0, currentText.length() - 1));
                    notifyInputChanged();
                }
                break;
            case "CLEAR":
                // CLEAR notifies even when the text is already empty.
                displayText.setText("");
                notifyInputChanged();
                break;
            case "DONE":
                // DONE leaves the text as it is and does not call onInputChanged.
                if (listener != null) {
                    listener.onDone(currentText);
                }
                break;
            default:
                appendText(key);
                break;
        }
    }

    private void appendText(String text) {
        String currentText = displayText.getText().toString();
        displayText.setText(currentText + text);
        notifyInputChanged();
    }

    private void notifyInputChanged() {
        if (listener != null) {
            listener.onInputChanged(displayText.getText().toString());
        }
    }

    public void setOnKeyboardListener(OnKeyboardListener listener) {
        this.listener = listener;
    }

    public String getText() {
        return displayText.getText().toString();
    }

    /**
     * Changes made through setText and clear also reach onInputChanged, just as key presses do.
     */
    public void setText(String text) {
        displayText.setText(text);
        notifyInputChanged();
    }

    public void clear() {
        displayText.setText("");
        notifyInputChanged();
    }

    public interface OnKeyboardListener {
        void onInputChanged(String text);
        void onDone(String text);
    }
}
