/*
 * Attaches a TextWatcher that rewrites an EditText on every change, so it holds a money amount
 * with at most two decimals and no more than value. Each correction calls setText, which fires
 * onTextChanged again, so the rules are checked on the corrected text too.
 */
package com.dorvodex.group.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MoneyInputLimiter {

    // keeps at most two decimals and caps the entered amount at value
    public static void limitMoney(final EditText editText, final float value) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // Digits after the point equal length minus 1 minus the point's index. For
                    // "12.345" that is 6-1-2=3, so the text is cut at index+3, giving "12.34".
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        editText.setText(s);
                        editText.setSelection(s.length());
                    }
                    // This branch only runs when a digit comes before the point. With value 200,
                    // "250.5" is replaced by "200.0", which is how a float converts to a string.
                    if (s.toString().indexOf(".") > 0) {
                        if (Float.valueOf(s.toString().trim()) * 100 > value * 100 && s.length() > 2) {
                            editText.setText(value + "");
                            editText.setSelection(String.valueOf(value).length());
                        }
                    }
                } else {
                    // Integers of one or two digits are parsed with Integer. Longer text is parsed
                    // as Float. Either way, text above value is replaced by value.
                    if (s.length() == 1 || s.length() == 2) {
                        if (Integer.valueOf(s.toString().trim()) > value) {
                            editText.setText(value + "");
                            editText.setSelection(String.valueOf(value).length());
                        }
                    } else if (s.length() > 2 && Float.valueOf(s.toString().trim()) > value) {
                        editText.setText(value + "");
                        editText.setSelection(String.valueOf(value).length());
                    }
                }
                // substring(0) is the whole trimmed text, so only a lone "." matches. It becomes
                // "0." with the cursor after the point.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    editText.setText(s);
                    editText.setSelection(2);
                }
                // A leading zero followed by anything but a point is cut back to "0". For example,
                // "05" becomes "0".
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        editText.setText(s.subSequence(0, 1));
                        editText.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

}
