/*
 * An EditText that, when its text is empty, gives accessibility services its content description
 * instead, or else its hint. A screen reader then has something to announce for an empty field.
 */
package au.com.belvivik.msign.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class AccessibilityEditText extends EditText {
    public AccessibilityEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence getTextForAccessibility() {
        CharSequence originalText = getText();
        CharSequence replacedText = originalText;

        // An empty field with neither a description nor a hint returns the original empty text.
        if (TextUtils.isEmpty(replacedText)) {
            if (!TextUtils.isEmpty(getContentDescription())) {
                replacedText = getContentDescription();
            } else if (!TextUtils.isEmpty(getHint())) {
                replacedText = getHint();
            } else {
                replacedText = originalText;
            }

            return replacedText;
        } else {
            return originalText;
        }
    }
}
