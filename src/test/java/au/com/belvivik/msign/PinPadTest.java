package au.com.belvivik.msign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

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

    /** The fingerprint key shows by default; a tap on it before a fingerprint listener is set does nothing. */
    @Test
    public void fingerprintKeyWithoutItsListenerIsIgnored() {
        pad.findViewById(R.id.iv_pin_fp).performClick();
        assertEquals(0, pad.countFilled(pad.getPinValue()));
    }

    /** A pad shorter than eight keeps its dots where the first layout put them when it is laid out again. */
    @Test
    public void layingOutAgainKeepsTheDotsInPlace() {
        View start = pad.findViewById(R.id.v_PinSpaceStart);
        pad.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 480, 800);
        int width = start.getLayoutParams().width;
        pad.requestLayout();
        pad.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 480, 800);
        assertEquals(width, start.getLayoutParams().width);
    }
}
