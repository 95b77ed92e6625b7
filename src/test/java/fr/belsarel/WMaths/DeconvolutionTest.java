/*
 * Checks deconvolutions and combined bounds from WFuncUtil against values worked by hand, and that
 * a curve with no segments makes combineAlphaBetaMax2 throw.
 */
package fr.belsarel.WMaths;

import static fr.belsarel.WMaths.Curves.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DeconvolutionTest {
    
    @Test
    void deconvolution() {
        // The bucket 10 + 2t over rate 5 after latency 3 gives 10 + 2 * 3 + 2t = 16 + 2t: 16 at 0,
        // 36 at 10.
        assertValues(U.deconvolve(new WFuncArrival(bucket(2, 10)), new WFuncService(rateLatency(5, 3))), 0, 16, 1, 18, 10, 36);
        WFunc r = U.deconvolve(new WFuncArrival(stairs()), new WFuncService(line(1e8)));
        assertValues(r, 0.0005, 8000, 0.00196, 12000, 0.0021, 16000, 0.00395, 19000, 0.007, 32000);
    }
    
    @Test
    void combinedBounds() {
        WFunc r = U.combineAlphaBeta(new WFuncArrival(stairs()), new WFuncServiceMax(line(1e8)));
        assertEquals("HStairs(C,L,2L,3L,4L)", name(r));
        r = U.combineAlphaBeta(new WFuncArrival(bucket(1000, 8000)), new WFuncServiceMax(line(1e5)));
        // These are the lesser of 1e5 t and 8000 + 1000 t, which meet near t = 0.081.
        assertValues(r, 0, 0, 0.05, 5000, 0.2, 8200, 1, 9000);
        assertValues(U.combineAlphaBetaMax2(bucket(2, 10), rateLatency(5, 3), new WFuncServiceMax(line(20))), 0, 16, 1, 18, 5, 26);
    }
    
    @Test
    void infiniteWhenInputOutgrowsService() {
        // The input's rate 5 outgrows the service's 2, so the bound is +inf from 0.
        assertValues(U.deconvolve(new WFuncArrival(bucket(5, 1)), new WFuncService(rateLatency(2, 1))), 0, INF, 1, INF);
    }
    
    @Test
    void jumpAtZero() {
        // The burst is reached just after 0, so it is already there at 0.
        assertValues(U.deconvolve(new WFuncArrival(bucket(2, 10)), new WFuncService(line(5))), 0, 10, 1, 12);
    }
    
    @Test
    void combineAlphaBetaMax2ThrowsOnFailure() {
        WFunc c = bucket(2, 10);
        assertThrows(IllegalStateException.class, () -> U.combineAlphaBetaMax2(c, new WFunc(0), new WFuncServiceMax(line(20))));
    }
    
}
