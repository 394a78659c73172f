/*
 * Draws a message panel over a dimmed screen. onDraw fills the view with translucent black and
 * wraps the UTF-8 text held by the overlay into lines that fit between horizontal paddings. It
 * then draws a shadowed box sized to the line count, a bold heading, a blue divider and the
 * wrapped lines. Most pixel measures are scaled by canvas height over 2272, so the layout keeps
 * its proportions on screens of different sizes.
 */
package au.com.belvivik.msign;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.MapReadyCallback;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MSign extends AppCompatActivity implements FingerprintAuthHandler.AuthListener, MapReadyCallback {

    /**
     * Transparent, focusable view that holds only the message bytes; all layout is recomputed on
     * every draw, so nothing is cached between frames.
     */
    private static class OverlayView extends View {

        /**
         * Decoded as UTF-8 on each draw; the constructor stores the given array reference as it
         * is.
         */
        byte[] textBytes;

        public OverlayView(Context context, byte[] text) {

            super(context);
            setFocusable(true);
            textBytes = text;
            setBackgroundColor(Color.TRANSPARENT);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onDraw(Canvas c) {

            c.drawColor(Color.TRANSPARENT);
            Paint dimmingColor = new Paint(Paint.ANTI_ALIAS_FLAG);
            dimmingColor.setColor(getResources().getColor(android.R.color.black));
            dimmingColor.setStyle(Paint.Style.FILL);
            dimmingColor.setAlpha(150);
            // The alpha of 150 out of 255 leaves whatever lies beneath the overlay partly visible
            // behind the panel.
            c.drawPaint(dimmingColor);

            Paint textPaint = new Paint();
            float scale = getResources().getDimensionPixelSize(R.dimen.textsize);
            textPaint.setTextSize(scale);
            textPaint.setTextScaleX(1.f);
            textPaint.setAntiAlias(true);
            // Integer arithmetic scales a 160-pixel design value by canvas height, for example 160
            // * 1136 / 2272 = 80; the result is truncated toward zero.
            int horizontalPadding = 160 * c.getHeight() / 2272;

            String text = new String(textBytes, StandardCharsets.UTF_8);
            float maxTextLen = getWidth() - (2 * horizontalPadding);

            // Line spacing is derived from the dimension resource, for example a scale of 65 gives
            // 80 * 65 / 65 = 80.
            float textSize = ((80 * scale) / 65);

            float density = getContext().getResources().getDisplayMetrics().density;
            float strokeWidth = 8 * c.getHeight() / 2272;
            float h= 0;


            // Exact float comparisons pick a divider thickness per display density; any other
            // density keeps the default of 8 scaled units. Only densities 0.75 and 1 set h, which
            // shifts the box and the text down.
            if (density == 0.75 || density == 1) {
                h = textSize / 2.f;
                strokeWidth = 11.25f * c.getHeight() / 2272;
            }
            else if (density == 1.5 || density == 2) {
                strokeWidth = 10 * c.getHeight() / 2272;
            }
            else if (density == 3) {
                strokeWidth = 9 * c.getHeight() / 2272;
            }
            else if (density == 3.5 || density == 4) {
                strokeWidth = 8 * c.getHeight() / 2272;
            }

            ArrayList<String> lines = new ArrayList<>();

            // The extra 50 scaled units keep a margin, so text that nearly fills maxTextLen is
            // still wrapped.
            boolean requires_line_break = (textPaint.measureText(text) + 50 * c.getHeight() / 2272 > maxTextLen);

            if (requires_line_break) {

                char[] charArray = text.toCharArray();
                int numLetters = 0;
                int break_index = 0;
                // length_so_far minus numLetters is the index in text where the current line
                // starts; it stays 0 until the first break.
                int length_so_far = 0;
                String line_so_far = "";

                for (char c_ : charArray) {

                    // Remembers where the latest space sits inside the current line, so a line can
                    // be cut there when the edge falls mid-word.
                    if (c_ == ' ') break_index = line_so_far.length();
                    line_so_far = line_so_far + c_;
                    length_so_far = length_so_far + 1;
                    numLetters = numLetters + 1;

                    boolean reached_view_edge = (textPaint.measureText(line_so_far) + 50 * c.getHeight() / 2272 >= maxTextLen);

                    if (reached_view_edge) {

                        // The character after the one just added decides whether the cut lands
                        // inside a word.
                        boolean end_of_string = (numLetters == text.length());

                        // break at the last space when the edge falls inside a word
                        if (!end_of_string && text.toCharArray()[numLetters] != ' ') {

                            lines.add(text.substring(length_so_far - numLetters, length_so_far - numLetters + break_index).trim());
                            // Characters typed after the space carry over to start the next line.
                            line_so_far = line_so_far.substring(break_index + 1);
                        }
                        else {


                            lines.add(text.substring(length_so_far - numLetters, numLetters).trim());
                            line_so_far = "";
                        }

                        // Advances the start offset past the emitted text and its space, so the
                        // next substring begins after the break.
                        length_so_far = length_so_far + 1;
                        length_so_far = length_so_far + break_index;
                        break_index = 0;

                    }
                    else {

                        // Text that never reaches the edge again is flushed here as the last line,
                        // and the loop ends.
                        if (numLetters == text.length()) {

                            String theLine = text.substring(length_so_far - numLetters).trim();
                            text = theLine;
                            lines.add(text);
                            break;
                        }
                    }
                }
            }
            else
                lines.add(text);




            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(R.color.dlg_color));
            paint.setStyle(Paint.Style.FILL);


            int midway = 160 * c.getHeight() / 2272;
            int wholeHeight = (getHeight() / 2);
            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);

            // The box grows with the line count plus four spacings; for example scale 65, textSize
            // 80 and two lines give 65 + 80 * 6 = 545.
            float boxHeight = scale + textSize * (lines.size() + 4);
            // Centers the box vertically, with h widening it at both ends.
            float boxTop = (getHeight()/2) - (boxHeight/2) - h/2;
            float boxBottom = (getHeight()/2) + (boxHeight/2) + h/2;


            // Rounded rectangles are drawn only on API 21 and above; older versions get square
            // corners.
            if (Build.VERSION.SDK_INT >= 21) {

                paint.setShadowLayer((10 * c.getHeight() / 2272), (-8 * c.getHeight() / 2272), (12 * c.getHeight() / 2272), R.color.dark_greay);


                c.drawRoundRect(midway / 2,
                        boxTop,
                        getWidth() - (midway / 2),
                        boxBottom,
                        10 * c.getHeight() / 2272,
                        10 * c.getHeight() / 2272, paint);

                // A second pass with the x offset mirrored casts shadow on both sides of the
                // panel.
                paint.setShadowLayer((10 * c.getHeight() / 2272), (8 * c.getHeight() / 2272), (12 * c.getHeight() / 2272), R.color.dark_greay);
                c.drawRoundRect(midway / 2, boxTop, getWidth() - (midway / 2), boxBottom, 10 * c.getHeight() / 2272, 10 * c.getHeight() / 2272, paint);
            }
            else {

                paint.setShadowLayer((10 * c.getHeight() / 2272), (-8 * c.getHeight() / 2272), (12 * c.getHeight() / 2272), R.color.dark_greay);

                c.drawRect(midway / 2, boxTop, getWidth() - (midway / 2), boxBottom, paint);

                paint.setShadowLayer((10 * c.getHeight() / 2272), (8 * c.getHeight() / 2272), (12 * c.getHeight() / 2272), R.color.dark_greay);

                c.drawRect(midway / 2, boxTop, getWidth() - (midway / 2), boxBottom, paint);
            }

            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

            // Each line is placed one textSize below the previous one, starting below the divider.
            int line_n = 0;
            for (String line : lines) {

                //       paint text messages
                c.drawText(line,
                        horizontalPadding,
                        boxTop + (textSize * 3) + ((3 * scale) / 2) + (line_n * textSize) + h,
                        textPaint);
                line_n = line_n + 1;
            }

            // The heading is built from these five byte values, one char each.
            byte[] arr = new byte[]{69,114,114,111,114};
            String errorMsg = "";

            for (int i = 0; i < 5; i++)
                errorMsg = errorMsg + (char)arr[i];

            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            // The heading sits above the divider and is nudged by a quarter of h.
            c.drawText(errorMsg,
                    horizontalPadding,
                    boxTop + (textSize) + (scale) + h/4,
                    textPaint);

            Paint acessoryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            acessoryPaint.setColor(getResources().getColor(android.R.color.holo_blue_light));
            acessoryPaint.setStyle(Paint.Style.FILL);
            acessoryPaint.setStrokeWidth(strokeWidth);

            // The divider is drawn across the full box width, between the heading and the first
            // text line.
            c.drawLine(midway / 2,
                    boxTop + (textSize * 2) + (scale * 1) + h,
                    getWidth() - (midway / 2),
                    boxTop + (textSize * 2) + (scale * 1) + h,
                    acessoryPaint);
        }
    }
}
