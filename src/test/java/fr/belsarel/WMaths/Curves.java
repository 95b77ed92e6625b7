package fr.belsarel.WMaths;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Curves for the tests, in the forms that WFunc's class comment gives.
 */
class Curves {
    
    static final double INF = Double.POSITIVE_INFINITY;
    static final WFuncUtil U = new WFuncUtil();
    
    // Segments given as x, y, slope, leftopen (1 or 0).
    static WFunc curve(double... v) {
        WFunc f = new WFunc(v.length / 4);
        for (int i = 0; i < v.length / 4; i++) {
            f.segments[i] = new LinearSegment(v[4 * i], v[4 * i + 1], v[4 * i + 2], v[4 * i + 3] != 0);
        }
        return f;
    }
    
    static WFunc rateLatency(double rate, double latency) {
        return curve(0, 0, 0, 0, latency, 0, rate, 0);
    }
    
    static WFunc bucket(double rate, double burst) {
        return curve(0, 0, rate, 0, 0, burst, rate, 1);
    }
    
    static WFunc line(double rate) {
        return new WFuncFactory(0).linear(rate);
    }
    
    static WFunc dirac(double t) {
        return curve(0, 0, 0, 0, t, INF, 0, 0);
    }
    
    // Frames of 8000 bits every 2 ms, four steps.
    static WFunc stairs() {
        return curve(0, 0, 0, 0, 0, 8000, 0, 1, 0.002, 16000, 0, 1, 0.004, 24000, 0, 1, 0.006, 32000, 0, 1);
    }
    
    // Pairs of t and the value expected at t.
    static void assertValues(WFunc f, double... tv) {
        for (int i = 0; i < tv.length; i += 2) {
            double v = tv[i + 1];
            assertEquals(v, f.value(tv[i]), Double.isInfinite(v) ? 0 : 1e-6 * (1 + Math.abs(v)), "at " + tv[i]);
        }
    }
    
    static String name(WFunc f) {
        return U.toString(f, 100000000, 1000, 2, 1);
    }
    
}
