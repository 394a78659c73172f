/*
 * A horizontal keypad of digit, letter, hyphen and backspace keys, inflated from a layout. Each
 * key click reads the key view's tag, adjusts its case by the configured mode and passes it to the
 * registered listener. Row heights are set during layout from a share of the screen height, or
 * otherwise from the view's height. A static cached height is shared by every instance so later
 * pads reuse an earlier measured value. The first layout posts a short delayed task that reveals
 * the parent container and records that height.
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

public class KeyPadCompoundView extends LinearLayout {
    /**
     * Shared by all instances; -1 means not yet measured, and the posted task afterwards only
     * replaces it with a smaller height.
     */
    public static int cachedHeight = -1;
    CaseMode keyCase = CaseMode.ANY;
    /**
     * Absolute pixel height derived from the percentage attribute. It stays -1 when no window
     * manager is available and is 0 when the attribute is absent; either way layout falls back to
     * the cached or current height.
     */
    float heightPercent = -1.0f;
    KeyPressListener keyListener = null;
    int[] keyViewIds =
            {
                    R.id.iv_key_1, R.id.iv_key_2, R.id.iv_key_3, R.id.iv_key_4, R.id.iv_key_5,
                    R.id.iv_key_6, R.id.iv_key_7, R.id.iv_key_8, R.id.iv_key_9, R.id.iv_key_0,
                    R.id.iv_key_q, R.id.iv_key_w, R.id.iv_key_e, R.id.iv_key_r, R.id.iv_key_t,
                    R.id.iv_key_y, R.id.iv_key_u, R.id.iv_key_i, R.id.iv_key_o, R.id.iv_key_p,
                    R.id.iv_key_a, R.id.iv_key_s, R.id.iv_key_d, R.id.iv_key_f, R.id.iv_key_g,
                    R.id.iv_key_h, R.id.iv_key_j, R.id.iv_key_k, R.id.iv_key_l, R.id.iv_key_hyphen,
                    R.id.iv_key_z, R.id.iv_key_x, R.id.iv_key_c, R.id.iv_key_v, R.id.iv_key_b,
                    R.id.iv_key_n, R.id.iv_key_m,
                    R.id.iv_key_backspace
            };
    boolean firstLayout = true;


    public KeyPadCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyPadCompoundView, 0, 0);

        // Attribute index 1 picks the mode by ordinal: 0 ANY, 1 LOWER, 2 UPPER, in declaration
        // order.
        keyCase = CaseMode.values()[a.getInt(1, 0)];

        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            // Example: a 2000-pixel-tall display with a value of 40 gives 800 pixels.
            heightPercent = ((float) displaymetrics.heightPixels * a.getFloat(0, 0.00f)) / 100;
        }
        a.recycle();

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.keypad_compound_view, this, true);

            for (int id : keyViewIds) {
                ((ImageView) findViewById(id)).setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        String s = (String) v.getTag();
                        // The backspace tag passes through untouched; any other tag is re-cased by
                        // keyCase, which leaves digits and the hyphen unchanged.
                        switch (s) {
                            case "backspace":
                                break;
                            default:
                                if (keyCase == CaseMode.LOWER) {
                                    s = s.toLowerCase();
                                } else if (keyCase == CaseMode.UPPER) {
                                    s = s.toUpperCase();
                                }
                                break;
                        }
                        keyListener.onKeyClicked(s);
                    }


                });
            }
        }


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.rl_parent)).getLayoutParams();

        int[] lineIds = {R.id.ll_pin_line1, R.id.ll_pin_line2, R.id.ll_pin_line3, R.id.ll_pin_line4};

        int height = cachedHeight > 0 ? cachedHeight : getHeight();
        // if owner decide to define a specific height
        if (heightPercent > 0) {
            height = (int) heightPercent;
        }

        for (int id : lineIds) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((LinearLayout) findViewById(id)).getLayoutParams();
            // Each of the four rows takes a quarter of the height: with 800 pixels, 800 * 2 / 8 =
            // 200.
            lp.height = height * 2 / 8;
            ((LinearLayout) findViewById(id)).setLayoutParams(lp);
        }
        super.onLayout(changed, l, t, r, b);

        if (firstLayout) {
            firstLayout = false;
            // Runs only on the first layout: after 10 ms on the main thread it redraws, shows the
            // container, and stores this view's height in the shared cache when unset or larger.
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

    public void setOnKeyPadClickedEventListener(KeyPressListener listener) {
        keyListener = listener;
    }

    public enum CaseMode {
        ANY(0),
        LOWER(1),
        UPPER(2);


        /**
         * Numeric code of each mode; the constructor looks modes up by ordinal, which equals these
         * codes as declared.
         */
        private final int code;

        CaseMode(int code) {
            this.code = code;
        }
    }

    public interface KeyPressListener {
        public void onKeyClicked(String key);
    }
}
