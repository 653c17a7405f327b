/*
 * Builds a grid of keys, turns the keys pressed into a list of Key objects, and writes the result
 * into a NumInputView. Each click goes through takeOutsideText, which rebuilds the list when the
 * field holds text this keyboard did not write. Then press checks and applies the key. If the key
 * changed the list, the value written is the evaluated sum when it has an operator, or else the
 * raw typed text. The list and writtenText are the shared state; the listener gets a copy of the
 * list after each change.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Keyboard of the amount: digits, '.', '+', '-', delete and confirm. The keys typed make an
 * equation such as "12+3.5"; the input view gets its value ("15.5") and the listener gets the keys
 * and the equation.
 */
public class NumKeyboardView extends LinearLayout implements View.OnClickListener {

    /**
     * Each label becomes a Key through its constructor, which gives the types; any label it does
     * not map is a digit. The last row has three labels, but confirm takes two widths, so every
     * row spans four.
     */
    private static final String[][] ROWS = {
            {"1", "2", "3", "删除"},
            {"4", "5", "6", "+"},
            {"7", "8", "9", "-"},
            {".", "0", "确定"}
    };

    /**
     * Digits allowed after the point of each number, as money has cents.
     */
    private static final int MAX_DECIMALS = 2;

    /**
     * The equation as keys in order; press never leaves two operators in a row, never starts the
     * list with one, and never lets a number hold two points.
     */
    private final List<Key> keys = new ArrayList<>();

    private NumInputView inputView;

    private KeyboardListener listener;

    /**
     * The text this keyboard last wrote into the input view. Other text found there was set from
     * outside (an amount being edited), and typing goes on from it.
     */
    private String writtenText = "";

    public NumKeyboardView(Context context) {
        super(context);
        init(context);
    }

    public NumKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // The cast applies to density before the division by 2, so a density of 3 gives 1 and a
        // density of 1.5 gives 0, which becomes 1. These margins let the divider-coloured
        // background show between the white keys as grid lines.
        int gap = Math.max(1, (int) context.getResources().getDisplayMetrics().density / 2);
        int keyHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54,
                context.getResources().getDisplayMetrics());
        int textColor = ContextCompat.getColor(context, R.color.c_text_primary);
        setBackgroundColor(ContextCompat.getColor(context, R.color.c_divider));
        for (String[] row : ROWS) {
            LinearLayout rowView = new LinearLayout(context);
            rowView.setOrientation(HORIZONTAL);
            for (String label : row) {
                Key key = new Key(label);
                TextView keyView = new TextView(context);
                keyView.setText(label);
                keyView.setContentDescription(label);
                keyView.setGravity(Gravity.CENTER);
                keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.type == Key.TYPE_NUM ? 22 : 18);
                if (key.type == Key.TYPE_CONFIRM) {
                    keyView.setTextColor(Color.WHITE);
                    keyView.setBackgroundColor(ContextCompat.getColor(context, R.color.c_primary));
                } else {
                    keyView.setTextColor(textColor);
                    keyView.setBackgroundColor(Color.WHITE);
                }
                keyView.setTag(key);
                keyView.setOnClickListener(this);
                // The confirm key fills the room of two keys.
                LayoutParams params = new LayoutParams(0, keyHeight, key.type == Key.TYPE_CONFIRM ? 2 : 1);
                params.setMargins(gap, gap, gap, gap);
                rowView.addView(keyView, params);
            }
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setInputView(NumInputView inputView) {
        this.inputView = inputView;
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each key view carries its Key as tag, set when the grid is built.
        Key key = (Key) v.getTag();
        // Confirm only notifies and leaves the equation and the field as they are.
        if (key.type == Key.TYPE_CONFIRM) {
            if (listener != null) {
                listener.onKeyboardConfirm();
            }
            return;
        }
        // Must run before press, so a key typed into an amount set from outside extends that
        // amount rather than the old equation.
        takeOutsideText();
        if (!press(key)) {
            return;
        }
        String equation = equation();
        // Without an operator the typed text is written as is, so "12." stays "12." while typing;
        // with one, the sum is written, for example "15.5" for "12+3.5".
        String value = hasOperator() ? evaluate() : equation;
        // Recorded so the next takeOutsideText sees this text as its own, even though it differs
        // from the equation.
        writtenText = value;
        if (inputView != null) {
            inputView.setText(value);
            inputView.refresh();
        }
        if (listener != null) {
            // The listener gets a copy of the list, so its changes do not reach this keyboard; the
            // equation is "" when there is no operator.
            listener.onKeyboardChanged(new ArrayList<>(keys), hasOperator() ? equation : "");
        }
    }

    /**
     * Applies a key to the equation; false when the key changes nothing there.
     */
    private boolean press(Key key) {
        Key last = keys.isEmpty() ? null : keys.get(keys.size() - 1);
        switch (key.type) {
            case Key.TYPE_DELETE:
                if (last == null) {
                    return false;
                }
                // Only the last key is removed, so deleting after "12+3" gives "12+".
                keys.remove(keys.size() - 1);
                return true;
            case Key.TYPE_ADD:
            case Key.TYPE_SUBTRACT:
                // An operator needs a number before it; a second one in a row replaces the first.
                if (last == null) {
                    return false;
                }
                if (last.isOperator()) {
                    keys.remove(keys.size() - 1);
                }
                keys.add(key);
                return true;
            case Key.TYPE_DOT: {
                String number = lastNumber();
                // A second point in the same number is refused, but a point in an earlier number
                // does not count, so "1.5+2." is allowed.
                if (number.contains(".")) {
                    return false;
                }
                if (number.isEmpty()) {
                    // A point that starts a number gets a 0 first: "12+" then "." gives "12+0.".
                    keys.add(new Key("0"));
                }
                keys.add(key);
                return true;
            }
            default: {
                String number = lastNumber();
                int point = number.indexOf('.');
                // With MAX_DECIMALS at 2, "3.45" refuses another digit: point is 1 and 4 - 1 - 1 =
                // 2.
                if (point >= 0 && number.length() - point - 1 >= MAX_DECIMALS) {
                    return false;
                }
                // A leading 0 is replaced by the digit typed after it.
                if (number.equals("0")) {
                    // "0" then "5" gives "5", and "12+0" then "5" gives "12+5"; "0" then "0" stays
                    // "0".
                    keys.remove(keys.size() - 1);
                }
                keys.add(key);
                return true;
            }
        }
    }

    /**
     * When the input view holds text that this keyboard did not write, the equation starts over
     * from that text.
     */
    private void takeOutsideText() {
        if (inputView == null) {
            return;
        }
        String text = inputView.getText() == null ? "" : inputView.getText().toString();
        if (text.equals(writtenText)) {
            return;
        }
        // The equation is rebuilt from the field's text, one key per kept character.
        keys.clear();
        for (int i = 0; i < text.length(); i++) {
            String label = String.valueOf(text.charAt(i));
            // Only digits, points, '+', and '-' after the first character are kept, so "-8"
            // becomes "8" and "1,234.50" becomes "1234.50".
            if (Character.isDigit(text.charAt(i)) || label.equals(".") || label.equals("+")
                    || (label.equals("-") && i > 0)) {
                keys.add(new Key(label));
            }
        }
        writtenText = text;
    }

    private String lastNumber() {
        StringBuilder builder = new StringBuilder();
        // Walks back from the end to the last operator; "12+3.5" gives "3.5", and "12+" or an
        // empty list gives "".
        for (int i = keys.size() - 1; i >= 0 && !keys.get(i).isOperator(); i--) {
            builder.insert(0, keys.get(i).label);
        }
        return builder.toString();
    }

    private boolean hasOperator() {
        for (Key key : keys) {
            if (key.isOperator()) {
                return true;
            }
        }
        return false;
    }

    private String equation() {
        StringBuilder builder = new StringBuilder();
        for (Key key : keys) {
            builder.append(key.label);
        }
        return builder.toString();
    }

    /**
     * Adds and subtracts the numbers from left to right: "12+3.5" gives "15.5", "12-20" gives "-8".
     * A trailing operator is left out.
     */
    private String evaluate() {
        BigDecimal result = BigDecimal.ZERO;
        StringBuilder number = new StringBuilder();
        boolean subtract = false;
        for (Key key : keys) {
            // Each operator closes the number before it; the operator's sign is kept for the
            // number that follows.
            if (key.isOperator()) {
                result = apply(result, number.toString(), subtract);
                number.setLength(0);
                subtract = key.type == Key.TYPE_SUBTRACT;
            } else {
                number.append(key.label);
            }
        }
        // The last number is applied after the loop; an empty one, left by a trailing operator,
        // adds nothing, so "12+" gives "12".
        result = apply(result, number.toString(), subtract);
        // Rounds half up to cents, then drops trailing zeros, so "1.005+0" gives "1.01" and
        // "2.50+0" gives "2.5".
        result = result.setScale(MAX_DECIMALS, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
        // toPlainString avoids the exponent that stripTrailingZeros leaves on round values, so
        // "100+0" gives "100" and not "1E+2"; any zero result is written "0".
        return result.signum() == 0 ? "0" : result.toPlainString();
    }

    private static BigDecimal apply(BigDecimal result, String number, boolean subtract) {
        if (TextUtils.isEmpty(number)) {
            return result;
        }
        BigDecimal value = new BigDecimal(number);
        return subtract ? result.subtract(value) : result.add(value);
    }

    /**
     * One key of the keyboard, as it stands in the equation.
     */
    public static class Key {
        static final int TYPE_NUM = 0;
        static final int TYPE_DOT = 1;
        static final int TYPE_ADD = 2;
        static final int TYPE_SUBTRACT = 3;
        static final int TYPE_DELETE = 4;
        static final int TYPE_CONFIRM = 5;

        final String label;
        final int type;

        /**
         * The type is fixed from the label alone, so a key rebuilt from text gets the same type as
         * the one pressed.
         */
        Key(String label) {
            this.label = label;
            switch (label) {
                case ".":
                    type = TYPE_DOT;
                    break;
                case "+":
                    type = TYPE_ADD;
                    break;
                case "-":
                    type = TYPE_SUBTRACT;
                    break;
                case "删除":
                    type = TYPE_DELETE;
                    break;
                case "确定":
                    type = TYPE_CONFIRM;
                    break;
                default:
                    type = TYPE_NUM;
                    break;
            }
        }

        boolean isOperator() {
            return type == TYPE_ADD || type == TYPE_SUBTRACT;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * onKeyboardConfirm comes from the confirm key; onKeyboardChanged comes after each key that
     * changed the equation, and never after a refused one.
     */
    public interface KeyboardListener {
        void onKeyboardConfirm();

        void onKeyboardChanged(List<Key> keys, String equation);
    }
}
