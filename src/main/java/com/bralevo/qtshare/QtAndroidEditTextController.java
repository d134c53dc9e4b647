/*
 * Owns one Android EditText that native code drives by a numeric id. The constructor builds the
 * view on the UI thread and blocks until it exists. Each setter posts its change to the UI thread
 * and returns without waiting, so changes apply in call order but after the call. Each text change
 * goes back to native code with the id, and getScreenshot renders the view into a bitmap, waiting
 * up to one second.
 */
package com.bralevo.qtshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bralevo.PokerLog;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QtAndroidEditTextController {
    /**
     * Passed back as pThis with each text change, so native code can tell which field changed.
     */
    private final long m_id;
    private final Activity m_activity;
    /**
     * The semaphore release and acquire in the constructor make this assignment visible to the
     * constructing thread without volatile.
     */
    private EditText m_editText = null;
    private final long BLOCKING_TIMEOUT = 250;

    public QtAndroidEditTextController(final Activity activity, final long id)
    {
        m_activity = activity;
        m_id = id;

        // With no permits at the start, acquire blocks until the UI runnable has set up the view.
        // On the UI thread itself, runOnUiThread runs the runnable at once, so the permit is
        // already there and the wait does not deadlock.
        final Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_editText = new EditText(m_activity);
                m_editText.setBackgroundColor(0);
                m_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                m_editText.setSingleLine(true);
                m_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                m_editText.setIncludeFontPadding(false);
                m_editText.setPadding(0, 0, 0, 0);

                m_editText.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {}

                    public void  beforeTextChanged(CharSequence s, int start,  int count,  int after) {}

                    // Sends the whole current text on every edit, including edits made by
                    // setFieldText.
                    public void  onTextChanged(CharSequence s, int start, int before, int count) {
                        onFieldTextChange(m_id, m_editText.getText().toString());
                    }
                });

                sem.release();
            }
        });
        try {
            sem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextFontSize(final int iFontSize) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null)
                    m_editText.setTextSize(iFontSize);
            }
        });
    }

    public void setEnabled(final boolean bEnabled) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null)
                    m_editText.setEnabled(bEnabled);
            }
        });
    }

    /**
     * Turns masking on or off, then puts the cursor after the last character: text of length 5
     * gives a selection of 5 to 5.
     */
    public void setHideCharacters(final boolean bHideCharacters) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    m_editText.setTransformationMethod(bHideCharacters ? new PasswordTransformationMethod() : null);
                    int len = m_editText.getText().length();
                    m_editText.setSelection(len, len);
                }
            }
        });
    }

    public void setPlaceholderText(final String sPlaceholderText) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null)
                    m_editText.setHint(sPlaceholderText);
            }
        });
    }

    /**
     * parseColor takes forms like #RRGGBB; a string it cannot parse throws
     * IllegalArgumentException on the UI thread.
     */
    public void setTextColor(final String sTextColor) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null)
                    m_editText.setTextColor(Color.parseColor(sTextColor));
            }
        });
    }

    public void setFieldText(final String sFieldText) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null)
                    m_editText.setText(sFieldText);
            }
        });
    }

    /**
     * Replaces all filters with one that tests each inserted character alone; an empty regex keeps
     * the current filters.
     */
    public void setInputValidatorRegex(final String sInputValidator) {
        PokerLog.i("===== Android EditText input", "validator1");
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PokerLog.i("===== Android EditText input", "validator2");
                if (m_editText != null && !sInputValidator.isEmpty()) {
                    PokerLog.i("===== Android EditText input", "validator3");
                    InputFilter filter = new InputFilter() {
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            // One failing character drops the whole inserted span, so with [0-9],
                            // pasting 12a inserts nothing. A deletion has an empty span, skips the
                            // loop and is kept, since null accepts the change.
                            for (int i = start; i < end; i++) {

                                String s = String.valueOf(source.charAt(i));

                                Pattern p = Pattern.compile(sInputValidator);
                                Matcher m = p.matcher(s);

                                if (!m.matches())
                                    return "";
                            }
                            return null;
                        }
                    };
                    m_editText.setFilters(new InputFilter[]{filter});
                }
            }
        });
    }

    /**
     * Returns the drawn field, or null if the view is missing, has zero width or height, or the
     * one-second wait runs out.
     */
    public Bitmap getScreenshot() {
        final Bitmap [] result = new Bitmap[1];

        final Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                if (m_editText != null) {
                    PokerLog.i("===== Android EditText ", "width: " + m_editText.getWidth());
                    PokerLog.i("===== Android EditText ", "height: " + m_editText.getHeight());

                    if (m_editText.getWidth() > 0 && m_editText.getHeight() > 0) {
                        bmp = Bitmap.createBitmap(m_editText.getWidth(), m_editText.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        m_editText.draw(canvas);
                        result[0] = bmp;
                    }

                    // Released only when the view exists; otherwise the caller waits the full
                    // second.
                    sem.release();
                    PokerLog.i("===== Android EditText screenshot: ", "released");
                }
            }
        });
        try {
            // The timeout result is ignored, and the method returns whatever result[0] holds at
            // that moment.
            sem.tryAcquire(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result[0];
    }

    public EditText getEditText()
    {
        return m_editText;
    }

    /**
     * pThis receives m_id.
     */
    private native void onFieldTextChange(long pThis, String text);
    private native void onLayoutChangeRequest(long pThis);
}
