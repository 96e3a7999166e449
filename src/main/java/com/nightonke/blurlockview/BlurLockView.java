/*
 * A lock keypad that gathers digits into input, one per key click, up to the length of the correct
 * password. Each click calls selectNext on the indicator and reports the new input; when the input
 * is as long as the password, it is cleared and compared, and the listener hears correct or
 * incorrect. The right button clears the input, and the left one is passed to its listener.
 * setCorrectPassword must be called before the keys do anything, since the empty default password
 * makes every click return at once.
 */
package com.nightonke.blurlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbezo.antivirus.R;

/**
 * A digit keypad lock: a title, one dot per password digit, the keys 0-9 and a left and a right
 * button. When the input reaches the password's length it starts afresh and the listener hears
 * whether it was right.
 */
public class BlurLockView extends LinearLayout implements View.OnClickListener {

    public interface OnPasswordInputListener {
        /** The right password was entered. */
        void correct(String password);

        /** A wrong password was entered. */
        void incorrect(String password);

        /** The input changed. */
        void input(String input);
    }

    public interface OnLeftButtonClickListener {
        void onClick();
    }

    private final TextView titleView;
    private final Indicator indicator;
    private final Button leftButton;
    private final Button rightButton;
    private Password type = Password.NUMBER;
    private String correctPassword = "";
    private String input = "";
    private OnPasswordInputListener passwordInputListener;
    private OnLeftButtonClickListener leftButtonClickListener;

    public BlurLockView(Context context) {
        this(context, null);
    }

    public BlurLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.colorPrimary);
        LayoutInflater.from(context).inflate(R.layout.blur_lock_view, this, true);
        titleView = (TextView) findViewById(R.id.blur_lock_title);
        indicator = (Indicator) findViewById(R.id.blur_lock_indicator);
        leftButton = (Button) findViewById(R.id.blur_lock_left);
        rightButton = (Button) findViewById(R.id.blur_lock_right);
        ViewGroup keypad = (ViewGroup) findViewById(R.id.blur_lock_keypad);
        // Only children without an id become digit keys; children given an id in the layout get no
        // listener here. onClick casts each key to Button and appends its text as it is.
        for (int i = 0; i < keypad.getChildCount(); i++) {
            View key = keypad.getChildAt(i);
            if (key.getId() == View.NO_ID) {
                key.setOnClickListener(this);
            }
        }
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftButtonClickListener != null) {
                    leftButtonClickListener.onClick();
                }
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                restartInput();
            }
        });
        // A starting length of 4 dots; setCorrectPassword replaces it with the password's length.
        indicator.setPasswordLength(4);
    }

    /**
     * Sets the password type and, when restart is true, starts the input afresh.
     */
    public void setType(Password type, boolean restart) {
        this.type = type;
        if (restart) {
            restartInput();
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The password to compare with; its length is the number of digits taken.
     */
    public void setCorrectPassword(String password) {
        correctPassword = password;
        // Discards any partial input, since its length was counted against the old password.
        input = "";
        indicator.setPasswordLength(password.length());
    }

    public void setLeftButton(String text) {
        leftButton.setText(text);
    }

    public void setRightButton(String text) {
        rightButton.setText(text);
    }

    public void setOnPasswordInputListener(OnPasswordInputListener listener) {
        this.passwordInputListener = listener;
    }

    public void setOnLeftButtonClickListener(OnLeftButtonClickListener listener) {
        this.leftButtonClickListener = listener;
    }

    @Override
    public void onClick(View key) {
        // Ignores clicks once the input is full; with the default empty password 0 >= 0, so every
        // click is dropped.
        if (input.length() >= correctPassword.length()) {
            return;
        }
        input += ((Button) key).getText();
        indicator.selectNext();
        if (passwordInputListener != null) {
            passwordInputListener.input(input);
        }
        // Example with password "1234": keys 1, 2, 3, 4 report input "1", "12", "123", "1234",
        // then the input is cleared and correct("1234") is called; a last key of 5 gives
        // incorrect("1235") instead.
        if (input.length() == correctPassword.length()) {
            String entered = input;
            // Cleared before the callbacks, so the listener finds an empty input and a cleared
            // indicator, and may set a new password from within them.
            restartInput();
            if (passwordInputListener == null) {
                return;
            }
            if (entered.equals(correctPassword)) {
                passwordInputListener.correct(entered);
            } else {
                passwordInputListener.incorrect(entered);
            }
        }
    }

    private void restartInput() {
        input = "";
        indicator.clearSelection();
    }
}
