/*
 * Checks curves from WFuncUtil's convolution calls against values worked by hand from inf over 0
 * <= s <= t of f(s) + g(t - s), and against the names its toString gives, for rate-latency pairs,
 * buckets, Diracs, a staircase and a curve neither concave nor convex.
 */
package fr.belsarel.WMaths;

import static fr.belsarel.WMaths.Curves.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConvolutionTest {
    
    @Test
    void serviceConvolution() {
        WFunc r = U.convoluteService(new WFuncService(rateLatency(5, 2)), new WFuncService(rateLatency(3, 1)));
        // Rates 5 and 3 with latencies 2 and 1 give rate 3 and latency 3, so at 5 the value is 3 *
        // (5 - 3) = 6.
        assertValues(r, 0, 0, 3, 0, 5, 6);
        assertEquals("RateLatency(3.000000,3.000000)", U.toString(r, 0, 0, 0, 0));
        WFuncService sc1 = new WFuncService(curve(2, 0, 5, 0));
        r = U.convolute(sc1, new WFuncService(rateLatency(3, 1)));
        assertEquals(2, sc1.getSegmentCount());
        assertEquals("RateLatency(3.000000,3.000000)", U.toString(r, 0, 0, 0, 0));
        r = U.limiteBeta(new WFuncService(rateLatency(5, 2)), new WFuncServiceMax(line(4)));
        assertEquals("RateLatency(4.000000,2.000000)", U.toString(r, 0, 0, 0, 0));
    }
    
    @Test
    void arrivalConvolution() {
        // Both buckets are 0 at 0, so the result is the lesser of 10 + 2t and 4 + 5t: 9 at 1, 14
        // at 2 where they meet, 18 at 4.
        assertValues(U.convoluteArrivalService(bucket(2, 10), bucket(5, 4)), 0, 0, 1, 9, 2, 14, 4, 18);
        WFunc r = U.convoluteArrivalService(bucket(2, 4), bucket(5, 10));
        assertEquals("LeakyBucket(2.000000,4.000000)", U.toString(r, 0, 0, 0, 0));
        r = U.convolve(new WFuncArrival(stairs()), new WFuncServiceMax(line(1e8)));
        assertEquals("HStairs(C,L,2L,3L,4L)", name(r));
        // At 0.00204 the first frame's 8000 plus 1e8 * 0.00004 = 4000 bits since the step at 0.002
        // gives 12000, below the step's 16000.
        assertValues(r, 0.00004, 4000, 0.001, 8000, 0.00204, 12000, 0.003, 16000, 0.01, 32000);
    }
    
    @Test
    void dirac() {
        WFunc r = U.convoluteService(new WFuncService(Curves.dirac(2)), new WFuncService(rateLatency(4, 1)));
        assertValues(r, 2.5, 0, 3, 0, 5, 8);
        assertEquals("RateLatency(4.000000,3.000000)", U.toString(r, 0, 0, 0, 0));
        WFunc d0 = new WFunc(1);
        d0.is_zero_delay_infinite_burst = true;
        assertTrue(WFuncUtil.egale(U.convoluteArrivalService(d0, bucket(2, 10)), bucket(2, 10)));
    }
    
    @Test
    void jumpAtZero() {
        // The burst counts only after 0, so the rate-latency curve holds until it outgrows it.
        assertValues(U.convoluteArrivalService(bucket(2, 10), rateLatency(5, 1)), 1, 0, 2, 5, 5, 18);
    }
    
    @Test
    void neitherConcaveNorConvex() {
        WFunc f = curve(0, 0, 0, 0, 1, 0, 10, 0, 2, 10, 1, 0);
        WFunc r = U.convoluteService(new WFuncService(f), new WFuncService(line(2)));
        assertValues(r, 0.5, 0, 1, 0, 5, 8, 10, 18, 12, 20);
    }
    
}
