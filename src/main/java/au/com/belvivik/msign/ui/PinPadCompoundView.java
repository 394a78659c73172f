/*
 * A PIN entry pad with digit keys, a delete key and a fingerprint key, plus up to eight dots
 * showing how many digits are held. Key clicks add to or remove from the pinDigits buffer and
 * enteredCount, update the matching dot, and call the completion listener when the count reaches
 * pinLength. setPinValue and clearPin change the same state from code. Layout sizes the dot row
 * and four key rows from a screen-height share or a cached or current height, and hides unused
 * dots and spaces. A static cached height is shared across instances.
 */
package au.com.belvivik.msign.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import au.com.belvivik.msign.R;

import java.util.ArrayList;
import java.util.List;

public class PinPadCompoundView extends LinearLayout {
    /**
     * Shared across all instances; -1 until the first posted layout task stores a height, after
     * which only a smaller positive height replaces it.
     */
    public static int cachedHeight = -1;
    /**
     * Digits needed for completion, from attribute index 0 with 8 as default, capped below at 8 to
     * match the eight dots.
     */
    int pinLength = 8;
    /**
     * Holds entered characters; a 0 char marks an empty slot, which countFilled relies on.
     */
    char[] pinDigits = null;
    /**
     * Count of digits entered, which is also the index of the next slot and dot to fill.
     */
    int enteredCount = 0;
    boolean fingerprintShown = true;
    float heightPercent = -1.0f;
    PinCompleteListener completeListener = null;
    FingerprintListener fingerprintListener = null;
    int[] pinDotIds = {R.id.iv_pinentry1, R.id.iv_pinentry2, R.id.iv_pinentry3, R.id.iv_pinentry4, R.id.iv_pinentry5, R.id.iv_pinentry6, R.id.iv_pinentry7, R.id.iv_pinentry8};
    int[] pinSpaceIds = {R.id.v_PinSpace1, R.id.v_PinSpace2, R.id.v_PinSpace3, R.id.v_PinSpace4, R.id.v_PinSpace5, R.id.v_PinSpace6, R.id.v_PinSpace7};

    int[] keyIds = {R.id.iv_pin0, R.id.iv_pin1, R.id.iv_pin2, R.id.iv_pin3, R.id.iv_pin4, R.id.iv_pin5, R.id.iv_pin6, R.id.iv_pin7, R.id.iv_pin8, R.id.iv_pin9, R.id.iv_pindelete, R.id.iv_pin_fp};
    boolean firstLayout = true;

    public PinPadCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinPadCompoundView, 0, 0);

        pinLength = a.getInt(0, 8);
        fingerprintShown = a.getBoolean(2, true);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            // Example: a 2000-pixel-tall screen and a value of 45 give 900 pixels; an absent
            // attribute gives 0, which leaves layout on the cached or current height.
            heightPercent = ((float) displaymetrics.heightPixels * a.getFloat(1, 0.00f)) / 100;
        }

        pinDigits = new char[pinLength];
        a.recycle();

        // Clamping keeps dot indices within the eight pinDotIds entries.
        if (pinLength > 8) {
            pinLength = 8;
        }

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.pinpad_compound_view, this, true);
            for (int id : keyIds) {
                ((ImageView) findViewById(id)).setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        String s = (String) v.getTag();
                        // "-" deletes, "fp" asks for fingerprint, and any other tag is treated as
                        // a digit key whose first character is stored.
                        switch (s) {
                            case "-":
                                //delete
                                if (enteredCount > 0) {
                                    // Clears the last filled slot and dims its dot; with nothing
                                    // entered, delete does nothing.
                                    pinDigits[enteredCount - 1] = 0;
                                    --enteredCount;
                                    ((ImageView) findViewById(pinDotIds[enteredCount])).setImageResource(R.drawable.passcode_empty);
                                }
                                break;
                            case "fp":
                                //fingerprint
                                if (fingerprintListener != null) {
                                    fingerprintListener.onFingerprintRequested();
                                }
                                break;
                            default:
                                //any key
                                if (enteredCount < pinLength) {
                                    pinDigits[enteredCount] += s.charAt(0);
                                    enteredCount++;
                                    ((ImageView) findViewById(pinDotIds[enteredCount - 1])).setImageResource(R.drawable.passcode_entered);
                                    if (enteredCount == pinLength) {
                                        if (completeListener != null) {
                                            completeListener.onPinComplete();
                                        }
                                    }
                                }
                                break;
                        }
                    }


                });
            }

        }


    }

    /**
     * Resets every slot up to pinLength and dims its dot; no listener is called.
     */
    public void clearPin() {
        enteredCount = 0;
        for (int i = 0; i < pinLength; i++) {
            pinDigits[i] = 0;
            ((ImageView) findViewById(pinDotIds[i])).setImageResource(R.drawable.passcode_empty);
        }

    }

    /**
     * Counts non-zero chars anywhere in the array, not only a leading run; for example {'1', 0,
     * '3'} gives 2.
     */
    public int countFilled(char[] array) {
        List<Integer> list = new ArrayList();
        for (int i = 0; i < array.length; i++) {
            if (array[i] != 0) {
                list.add((int) array[i]);
            }
        }
        return list.size();
    }

    /**
     * Returns the live buffer rather than a copy, so caller changes and later key presses show
     * through.
     */
    public char[] getPinValue() {
        return pinDigits;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.rl_parent)).getLayoutParams();
        int[] lineIds = {R.id.ll_pinentrys, R.id.ll_pin_line1, R.id.ll_pin_line2, R.id.ll_pin_line3, R.id.ll_pin_line4};

        int height = cachedHeight > 0 ? cachedHeight : getHeight();
        // if owner decide to define a specific height
        if (heightPercent > 0) {
            height = (int) heightPercent;
        }

        for (int id : lineIds) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((LinearLayout) findViewById(id)).getLayoutParams();
            // The dot row gets one ninth of the height and each key row two ninths: with 900
            // pixels, 100 and 200.
            lp.height = (id == R.id.ll_pinentrys ? height * 1 : height * 2) / 9;
            ((LinearLayout) findViewById(id)).setLayoutParams(lp);
        }

        //change number of pin sign fields and adjust spaces based on number of fields available
        int reduceSpace = 0;
        // Walks down from the eighth dot, hiding each unused dot and the space before it; with
        // pinLength 6, dots 8 and 7 and spaces 7 and 6 are hidden.
        for (int i = 8; i > pinLength; i--) {
            ImageView dot = findViewById(pinDotIds[i - 1]);
            dot.setVisibility(View.GONE);
            reduceSpace += dot.getLayoutParams().width;
            View space = findViewById(pinSpaceIds[i - 2]);
            space.setVisibility(View.GONE);
            reduceSpace += space.getLayoutParams().width;
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.v_PinSpaceStart).getLayoutParams();
        // Half the freed width goes to the start spacer so the remaining dots shift toward the
        // centre, once: every layout frees the same width.
        if (firstLayout) lp.width = lp.width + reduceSpace / 2;
        findViewById(R.id.v_PinSpaceStart).setLayoutParams(lp);
        lp = (LinearLayout.LayoutParams) findViewById(R.id.v_PinSpaceEnd).getLayoutParams();
        findViewById(R.id.v_PinSpaceEnd).setLayoutParams(lp);

        //fingerprint
        if (fingerprintShown) {
            ((ImageView) findViewById(R.id.iv_pin_fp)).setVisibility(VISIBLE);
        } else {
            ((ImageView) findViewById(R.id.iv_pin_fp)).setVisibility(INVISIBLE);
        }

        super.onLayout(changed, l, t, r, b);

        if (firstLayout) {
            firstLayout = false;
            // First layout only: 10 ms later on the main thread it redraws, reveals the container
            // and stores this view's height in the shared cache if unset or larger.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        public void run() {
                            invalidate();
                            findViewById(R.id.rl_parent).setVisibility(VISIBLE);
                            if (cachedHeight <= 0 || cachedHeight > getHeight()) {
                                cachedHeight = getHeight();
                            }
                        }
                    },
                    10);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
    }

    /**
     * Only the key views change; the base setEnabled is not called, so this view's own enabled
     * flag stays as it was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        for (int id : keyIds) {
            ((ImageView) findViewById(id)).setEnabled(enabled);
        }

    }

    public void setOnPinPadCompleteEventListener(PinCompleteListener listener) {
        completeListener = listener;
    }

    public void setOnPinPadFingerprintEventListener(FingerprintListener listener) {
        fingerprintListener = listener;
    }

    /**
     * Stores a copy of values and lights one dot per non-zero entry from the first, stopping at
     * pinLength; a full pad reports completion as typing does.
     */
    public void setPinValue(char[] values) {
        this.pinDigits = values.clone();
        int count = countFilled(values);
        // Counting restarts from zero; dots beyond the new count keep whatever image they already
        // had.
        enteredCount = 0;

        //fill in number of digits based on value
        for (int i = 0; i < count; i++) {
            if (enteredCount < pinLength) {
                enteredCount++;
                ((ImageView) findViewById(pinDotIds[enteredCount - 1])).setImageResource(R.drawable.passcode_entered);
            }
        }

        if (enteredCount == pinLength) {
            if (completeListener != null) {
                completeListener.onPinComplete();
            }
        }
    }

    /**
     * Applies the visibility at once, and onLayout reapplies the same flag on every pass;
     * INVISIBLE keeps the key's space in the row.
     */
    public void setShowFingerPrint(boolean showFingerPrint) {
        fingerprintShown = showFingerPrint;

        if (fingerprintShown) {
            ((ImageView) findViewById(R.id.iv_pin_fp)).setVisibility(VISIBLE);
        } else {
            ((ImageView) findViewById(R.id.iv_pin_fp)).setVisibility(INVISIBLE);
        }
    }

    public interface PinCompleteListener {
        public void onPinComplete();
    }

    public interface FingerprintListener {
        public void onFingerprintRequested();
    }
}
