/*
 * Checks WFuncUtil's transforms, simplification, naming, equality and printing, and WFunc's max,
 * sub and beautify, each against values or segment counts worked out by hand.
 */
package fr.belsarel.WMaths;

import static fr.belsarel.WMaths.Curves.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class WFuncUtilTest {
    
    @Test
    void transforms() {
        assertValues(U.positivePart(curve(0, -4, 2, 0, 5, 6, -1, 0)), 1, 0, 3, 2, 5, 6, 8, 3, 12, 0);
        assertValues(U.shiftFunction(bucket(2, 10), 3), 2, 0, 3, 0, 4, 12);
        // The curve rises to 3 at 3, falls to 1 at 5, then climbs at 0.5 and regains 3 at 9; the
        // expected values follow its running maximum: 3 at 4 and 7, 4 at 11.
        assertValues(U.positiveClosure(curve(0, 0, 1, 0, 3, 3, -1, 0, 5, 1, 0.5, 0)), 1, 1, 4, 3, 7, 3, 11, 4);
    }
    
    @Test
    void subx() {
        assertValues(U.subx(rateLatency(5, 2), bucket(2, 10)), 1, -12, 2, -14, 4, -10);
        WFunc c = bucket(2, 10);
        assertSame(c, U.subx(dirac(2), c));
    }
    
    @Test
    void shapeAndZeroTill() {
        WFunc out = curve(0, 0, 10, 0, 5, 50, 2, 0);
        // The expected values are the lesser of out and 6t, which meet at 10: 30 at 5, 64 at 12.
        assertValues(U.shape(out, 6), 5, 30, 10, 60, 12, 64);
        assertValues(U.zeroTill(out, 7), 6, 0, 7, 0, 8, 2);
        for (WFunc copy : new WFunc[] {U.shape(out, 12), U.zeroTill(out, -1)}) {
            assertNotSame(out, copy);
            assertTrue(WFuncUtil.egale(out, copy));
        }
    }
    
    @Test
    void simplify() {
        WFunc f = curve(0, 0, 1, 0, 5, 5, 2, 0, 10, 15, 0, 0, 12, 15, 2, 0, 20, 31, 1, 0);
        U.simplify(f, 100, 0);
        assertEquals(5, f.getSegmentCount());
        U.simplify(f, 8, 0);
        assertEquals(3, f.getSegmentCount());
        // 1.6 is (31 - 15) / (20 - 10), the mean slope from (10, 15) to (20, 31).
        assertEquals(1.6, f.getSustainedRate(), 1e-12);
    }
    
    @Test
    void naming() {
        // 0.00208 = 0.002 + 8000 / 1e8 and, below, 4e6 = 8000 / 0.002, which the expected names
        // write as bag + L/C and L/bag.
        assertEquals("RateLatency(C,bag+L/C)", name(rateLatency(1e8, 0.00208)));
        assertEquals("Dirac(bag)", name(dirac(0.002)));
        assertEquals("LeakyBucket(L/bag,L)", name(bucket(4e6, 8000)));
        assertEquals("Linear(C)", name(line(1e8)));
        assertEquals("Stairs(0,L,2L,3L,4L)", name(stairs()));
        assertEquals("Null()", name(new WFunc(1)));
        assertEquals("\n\t(0;0) slope=0\n\t(jitter;5.000000) slope=1.000000", name(curve(0, 0, 0, 0, 0.001, 5, 1, 0)));
    }
    
    @Test
    void egaleAndRtcPrint() {
        assertTrue(WFuncUtil.egale(curve(0, 0, 2, 0, 3, 6, 2, 0), line(2)));
        assertFalse(WFuncUtil.egale(line(2), line(3)));
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b));
        try {
            WFuncUtil.rtcPrint("b", rateLatency(5, 2));
        } finally {
            System.setOut(out);
        }
        assertEquals("b=rtccurve([[0.0,0.0,0.0];[2.0,0.0,5.0]]);", b.toString().trim());
    }
    
    @Test
    void maxAndSubAtJumpsAndCrossings() {
        // A step from 0 to 1 after t = 1 against the line 0.5 t: the line holds the point 1, the step
        // the interval after it, until the line crosses it at 2.
        WFunc m = WFunc.max(curve(0, 0, 0, 0, 1, 1, 0, 1), line(0.5));
        assertValues(m, 1, 0.5, 1.5, 1, 3, 1.5);
        assertEquals(3, m.getSegmentCount());
        WFunc d = WFunc.sub(bucket(2, 10), line(2));
        assertValues(d, 0, 0, 1, 10);
        assertEquals("LeakyBucket(0,10.000000)", U.toString(d, 0, 0, 0, 0));
        assertValues(WFunc.sub(dirac(2), line(1)), 1, -1, 3, INF);
    }
    
    @Test
    void beautify() {
        WFunc f = curve(0, 0, 1, 0, 2, 2, 1, 1, 4, 5, 0, 0, 4, 5, 0, 1);
        f.beautify();
        // The segment at 2 only continues the line and is dropped; at 4 the closed point and the
        // open segment both hold 5, so the point goes and the segment is closed.
        assertEquals(2, f.getSegmentCount());
        assertFalse(f.getSegment(1).leftopen);
        WFunc b = bucket(2, 10);
        b.beautify();
        // Here the point at 0 holds 0 and the open segment 10, so both stay.
        assertEquals(2, b.getSegmentCount());
    }
    
}
