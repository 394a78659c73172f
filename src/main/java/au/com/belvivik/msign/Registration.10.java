package au.com.belvivik.msign;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Registration extends AppCompatActivity {
    private static PushRegisterTask configTask;


    /**
     * Full-screen view that dims whatever is behind it and draws a centred box holding a bold
     * heading, a rule and the word-wrapped message.
     */
    private static class DialogView extends View {
        byte[] message;
        /**
         * The bytes are kept as given and decoded as UTF-8 on every draw.
         */
        public DialogView(Context context,  byte[] inbMess) {
            super(context);
            setFocusable(true);
            message = inbMess;
            setBackgroundColor(0x00000000);
                     }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0);

            Paint  backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backPaint.setColor(getResources().getColor(android.R.color.black));
            backPaint.setStyle(Paint.Style.FILL);
            // Alpha 150 of 255 leaves the content behind partly visible through the black fill.
            backPaint.setAlpha(150);
            canvas.drawPaint(backPaint);

            Paint textPaint = new Paint();
            float textSize = (float)(getResources().getDimensionPixelSize(R.dimen.textsize));
            textPaint.setTextSize(textSize);
            textPaint.setTextScaleX(1.f);
            textPaint.setAntiAlias(true);
            // Sizes scale with canvas height against a 2272 px reference, in integer math; a 1136
            // px canvas gives 1136*160/2272 = 80 px.
            int leftRightBorder = canvas.getHeight()*160/2272;
            String message = new String(this.message, StandardCharsets.UTF_8);
            float maxMessageWidth = getWidth() - leftRightBorder*2;
            // Line pitch is 80/65 of the text size, so 65 px text gives 80 px lines.
            float textHeight = textSize*80/65;
            float density = getContext().getResources().getDisplayMetrics().density;
            float strokeWidth= canvas.getHeight()*8/2272;
           float topBotomBorder= 0.f;
            // Exact float comparisons, so any other density keeps the 8/2272 stroke set above;
            // only densities 0.75 and 1 get extra vertical padding.
            if (density == 0.75 || density== 1.f) {
                topBotomBorder = textHeight/2.f;
                strokeWidth = canvas.getHeight()*11.25f/2272.f;
            } else if (density == 1.5 || density == 2.f) {
                strokeWidth = canvas.getHeight()*10/2272;
            } else if (density == 3) {
                strokeWidth = canvas.getHeight()*9/2272;
            } else if (density == 3.5 || density == 4.f) {
                strokeWidth = canvas.getHeight()*8/2272;
            }
            ArrayList<String> messagesArr = new ArrayList<>();
            int scale = canvas.getHeight()*50/2272;
            // wrap the message into lines that fit the dialog width; the remainder is added
            // only when the loop ends before the last character forced a wrap
            boolean addRemainder = true;
            // Wrapping runs only when the whole message plus the margin is too wide for one line.
            if (textPaint.measureText(message)  + scale > maxMessageWidth) {
                addRemainder = false;
                char [] messbuff = message.toCharArray();
                int offset = 0;
                int lastwhitespace = 0;
                int linestart = 0;
                String lineBuff = "";
                for (char chr: messbuff) {
                    // Index within lineBuff of the latest space, which is where the line breaks if
                    // the width is exceeded mid-word.
                    if (chr == ' ') lastwhitespace = lineBuff.length();
                    lineBuff += chr;
                    offset +=1;
                    if (textPaint.measureText(lineBuff) +scale >= maxMessageWidth) {
                        // A break that falls at the end of the message or just before a space
                        // keeps the whole segment; otherwise the text after the last space carries
                        // over to the next line.
                        if (offset == message.length()||message.toCharArray()[offset] == ' ') {
                            messagesArr.add(message.substring(linestart, offset).trim());
                            lineBuff = "";
                        } else {
                            messagesArr.add(message.substring(linestart, linestart + lastwhitespace).trim());

                            lineBuff = lineBuff.substring(lastwhitespace+ 1);
                        }
                        lastwhitespace += 1;
                        // Moves the line start past the space the break consumed.
                        linestart = linestart + lastwhitespace;
                        lastwhitespace = 0;
                    }else {
                        // Reaching the end without overflowing makes the rest of the message the
                        // final line.
                        if (offset == message.length()) {
                            message = message.substring(linestart).trim();
                            addRemainder = true;
                            break;
                        }
                    }
                }
            }
            if (addRemainder) {
                messagesArr.add(message);
            }

            Paint  dialogPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            dialogPainter.setColor(getResources().getColor(R.color.dlg_color));
            dialogPainter.setStyle(Paint.Style.FILL);

            // The box fits the message lines plus four extra line heights and one text size for
            // the heading, rule and padding, centred vertically.
            float top = getHeight()/2 - ((messagesArr.size()+4)*textHeight +textSize)/2 - topBotomBorder/2.f;
            float bottom = getHeight()/2 + ((messagesArr.size()+4)*textHeight + textSize)/2+ topBotomBorder/2.f;

            // Shadow layers on shapes are drawn only by software rendering.
            setLayerType(View.LAYER_TYPE_SOFTWARE, dialogPainter);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                dialogPainter.setShadowLayer(canvas.getHeight()*10/2272,canvas.getHeight()*-8/2272,canvas.getHeight()*12/2272, R.color.dark_greay);

                // Drawn twice with opposite horizontal shadow offsets so the shadow shows on both
                // sides.
                canvas.drawRoundRect(leftRightBorder/2, top, getWidth() - leftRightBorder/2,
                        bottom,canvas.getHeight()*10/2272,canvas.getHeight()*10/2272, dialogPainter);
                dialogPainter.setShadowLayer(canvas.getHeight()*10/2272,canvas.getHeight()*8/2272,canvas.getHeight()*12/2272,R.color.dark_greay);

                canvas.drawRoundRect(leftRightBorder/2, top, getWidth() - leftRightBorder/2,
                        bottom,canvas.getHeight()*10/2272,canvas.getHeight()*10/2272, dialogPainter);
            } else {
                dialogPainter.setShadowLayer(canvas.getHeight()*10/2272,canvas.getHeight()*-8/2272,canvas.getHeight()*12/2272, R.color.dark_greay);

                canvas.drawRect(leftRightBorder/2, top, getWidth() - leftRightBorder/2,
                        bottom, dialogPainter);
                dialogPainter.setShadowLayer(canvas.getHeight()*10/2272,canvas.getHeight()*8/2272,canvas.getHeight()*12/2272,R.color.dark_greay);
                canvas.drawRect(leftRightBorder/2, top, getWidth() - leftRightBorder/2,
                        bottom, dialogPainter);
            }
            int i=0;
            textPaint.setTypeface(Typeface.create( Typeface.DEFAULT, Typeface.NORMAL ));
            for (String mess:messagesArr) {
                canvas.drawText(mess, leftRightBorder, top + textHeight*3 + textSize*3/2 + i*textHeight  + topBotomBorder, textPaint);
                i+=1;
            }
            // The heading is built by casting each byte to a char, so these values must stay
            // single-byte characters.
            byte[] headingBytes= {69, 114, 114, 111, 114};
            String heading = "";
            for (int j=0; j<5; j++){
                byte l = headingBytes[j];
                heading+=(char)l;
            }
            textPaint.setTypeface(Typeface.create( Typeface.DEFAULT, Typeface.BOLD ));

            canvas.drawText(heading, leftRightBorder,top + textHeight + textSize + (topBotomBorder/4.f), textPaint);
            Paint  linepainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            linepainter.setColor(getResources().getColor(android.R.color.holo_blue_light));
            linepainter.setStyle(Paint.Style.FILL);
            linepainter.setStrokeWidth(strokeWidth);
            // The rule sits one line height below the heading baseline, above the body text.
            canvas.drawLine(leftRightBorder/2, top + textHeight*2 + textSize + topBotomBorder, getWidth() - leftRightBorder/2, top + textHeight*2 + textSize + topBotomBorder, linepainter);
        }
    }
}
