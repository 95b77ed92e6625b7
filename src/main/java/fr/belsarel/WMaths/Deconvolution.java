package fr.belsarel.WMaths;

import java.util.HashSet;
import java.util.Set;

/**
 * The min-plus deconvolution (f / g)(t) = sup over u >= 0 of f(t + u) - g(u). The supremum is
 * reached, or approached, where t + u is a breakpoint of f or u one of g: the result is the upper
 * envelope of the copies of f moved left by each breakpoint of g and lowered by g's value there, and
 * of the curves t -> f(x) - g(x - t) for t <= x at each breakpoint x of f, with one-sided values at
 * jumps. Where f grows faster than g in the end, it is +inf from 0 on.
 */
public class Deconvolution {
    
    public static WFuncArrival deconvolve(WFuncArrival f, WFuncService g) {
        WFunc a = WFunc.norm(f);
        WFunc b = WFunc.norm(g);
        if (rate(a) > rate(b)) {
            return new WFuncArrival(WFunc.constant(WFunc.INF));
        }
        WFunc r = WFunc.constant(-WFunc.INF);
        r = Convolution.envelope(r, b, a, -1, 1, 1, 1, 1);
        return new WFuncArrival(Convolution.envelope(r, a, b, 1, -1, -1, 1, 1));
    }
    
    /**
     * The same curve: one exact computation serves both forms.
     */
    public static WFuncArrival deconvolve(WFuncArrival f, WFuncService g, boolean optimized) {
        return deconvolve(f, g);
    }
    
    public static Set<WFuncArrival> deconvolve_almostConcCs_SCs(Set<WFuncArrival> acs, Set<WFuncService> scs) {
        HashSet<WFuncArrival> res = new HashSet<>();
        for (WFuncArrival ac : acs) {
            for (WFuncService sc : scs) {
                res.add(deconvolve(ac, sc));
            }
        }
        return res;
    }
    
    // The growth of the curve in the end, +inf once it is infinite.
    private static double rate(WFunc f) {
        LinearSegment s = f.segments[f.segments.length - 1];
        return Double.isInfinite(s.y) ? WFunc.INF : s.grad;
    }
    
}
