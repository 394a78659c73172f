package au.com.belvivik.msign;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version order the forced and optional update checks rely on. */
@RunWith(RobolectricTestRunner.class)
public class VersionCompareTest {

    @Test
    public void comparesPartByPartAndLongerNonZeroIsNewer() {
        assertEquals(1, App.compareVersions("23.1.84.46407", "23.1.84"));
        assertEquals(-1, App.compareVersions("1.9", "1.10"));
        assertEquals(0, App.compareVersions("2.0.0", "2.0"));
    }

    @Test
    public void aPartWithLettersComparesByItsLeadingNumber() {
        assertEquals(1, App.compareVersions("23.1.85-beta", "23.1.84.46407"));
        assertEquals(-1, App.compareVersions("23.1.84.46407", "23.2rc1"));
    }
}
