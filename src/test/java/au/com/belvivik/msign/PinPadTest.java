package au.com.belvivik.msign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;

import au.com.belvivik.msign.ui.PinPadCompoundView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pin pad reports completion once, when its last position fills. */
@RunWith(RobolectricTestRunner.class)
public class PinPadTest {

    private PinPadCompoundView pad;
    private int completions;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.pinLength, "6").build();
        pad = new PinPadCompoundView(activity, attrs);
        pad.setOnPinPadCompleteEventListener(() -> completions++);
    }

    @Test
    public void typingCompletesAtItsLength() {
        for (int id : new int[]{R.id.iv_pin1, R.id.iv_pin2, R.id.iv_pin3, R.id.iv_pin4, R.id.iv_pin5}) {
            pad.findViewById(id).performClick();
        }
        pad.findViewById(R.id.iv_pindelete).performClick();
        pad.findViewById(R.id.iv_pin9).performClick();
        assertEquals(0, completions);
        pad.findViewById(R.id.iv_pin0).performClick();
        pad.findViewById(R.id.iv_pin7).performClick();

        assertEquals(1, completions);
        assertArrayEquals("123490".toCharArray(), pad.getPinValue());
    }

    @Test
    public void fullPinSetInCodeCompletes() {
        pad.setPinValue("246810".toCharArray());
        assertEquals(1, completions);
    }
}
