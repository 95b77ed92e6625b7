/*
 * Provides helpers over piecewise-linear curves, where a WFunc holds LinearSegment entries with x,
 * y, grad and leftopen fields. Some methods rewrap curves as arrival or service curves and pass
 * them to Convolution and Deconvolution. Others rebuild a curve: positive closure, capacity
 * shaping, zeroing a prefix, folding a tail. A third group matches a curve against simple shapes,
 * which toString tries in a fixed order before falling back to a per-segment dump, naming numbers
 * through niceValue. No state is kept between calls, but convolute and simplify change the curves
 * they receive.
 */
package fr.belsarel.WMaths;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class WFuncUtil {
    
    public WFuncUtil() {
    }
    
    public WFunc convoluteService(WFunc f1, WFunc f2) {
        // Both casts throw ClassCastException unless the arguments really are WFuncService
        // instances.
        return Convolution.convolve((WFuncService) f1, (WFuncService) f2);
    }
    
    public WFunc convoluteArrivalService(WFunc f1, WFunc f2) {
        // Wrapping each curve as a WFuncArrival makes the arrival overload of Convolution.convolve
        // handle the pair, whatever subtype was passed in.
        WFuncArrival fa1 = new WFuncArrival(f1);
        WFuncArrival fa2 = new WFuncArrival(f2);
        return Convolution.convolve(fa1, fa2);
    }
    
    public WFunc positivePart(WFunc f) {
        return WFunc.boundAtXAxis(f);
    }
    
    public WFuncArrival combineAlphaBeta(WFuncArrival input, WFuncServiceMax maxCurve) {
        WFuncArrival maxCurveAsArrival = new WFuncArrival(maxCurve);
        WFuncService maxCurveAsService = new WFuncService(maxCurve);
        
        WFuncArrival output;
        // The order matters: the input is convolved with the max curve as an arrival, deconvolved
        // by it as a service, and convolved again; each step consumes the previous output.
        output = Convolution.convolve(input, maxCurveAsArrival);
        output = Deconvolution.deconvolve(output, maxCurveAsService);
        output = Convolution.convolve(output, maxCurveAsArrival);
        
        return output;
    }
    
    public WFuncService limiteBeta(WFuncService input, WFuncServiceMax maxCurve) {
        WFuncService maxCurveAsService = new WFuncService(maxCurve);
        
        return Convolution.convolve(input, maxCurveAsService);
    }
    
    public WFunc combineAlphaBetaMax2(WFunc input, WFunc service, WFuncServiceMax max) {
        WFuncArrival aInput = new WFuncArrival(input);
        WFuncService sService = new WFuncService(service);
        
        // The set-based convolve_ACs_MSC and deconvolve_almostConcCs_SCs take collections, so each
        // curve goes into a one-element set; if the deconvolution yields no curve, null is
        // returned.
        HashSet<WFuncArrival> as = new HashSet<WFuncArrival>();
        as.add(aInput);
        HashSet<WFuncService> bs = new HashSet<WFuncService>();
        bs.add(sService);
        
        try {
            // Only the first resulting curve is used
            for (Iterator<WFuncArrival> iterator = Deconvolution.deconvolve_almostConcCs_SCs(Convolution.convolve_ACs_MSC(as, max), bs).iterator(); iterator.hasNext(); ) {
                WFuncArrival f = iterator.next();
                WFuncArrival maxCurveAsArrival = new WFuncArrival(max);
                return Convolution.convolve(f, maxCurveAsArrival);
            }
            return null;
        } catch (Exception e) {
            // If anything fails, the failure is passed on rather than returning the input as a result.
            throw new IllegalStateException("combineAlphaBetaMax2 failed", e);
        }
    }
    
    public WFuncArrival convolve(WFuncArrival ac, WFuncServiceMax scMax) {
        return Convolution.convolve(ac, new WFuncArrival(scMax));
    }
    
    public WFuncArrival deconvolve(WFuncArrival arrivalCurve, WFuncService serviceCurve) {
        boolean optimized = false;
        
        return Deconvolution.deconvolve(arrivalCurve, serviceCurve, optimized);
    }
    
    public WFunc shiftFunction(WFunc af, double delay) {
        return WFunc.shiftRight(af, delay);
    }
    
    /**
     * Builds a running-maximum staircase: one flat segment per segment start, at the highest y
     * seen so far (never below 0), then takes the pointwise max with the curve.
     */
    public WFunc positiveClosure(WFunc fun) {
        
        WFunc stair = new WFunc(fun.segments.length);
        double lastMax = 0;
        double xStart;
        double end = 0;
        int i = 0;
        for (LinearSegment p : fun.getSegments()) {
            xStart = p.getX();
            end = xStart;
            // lastMax starts at 0, so negative y values are lifted to 0; with starts (0,0), (2,5),
            // (4,3) the stair heights are 0, 5, 5.
            lastMax = Math.max(lastMax, p.getY());
            stair.segments[i] = new LinearSegment(xStart, lastMax, 0.0, p.leftopen);
            i++;
        }
        // The two-segment wideStair is 0 from the origin and lastMax from the last segment start
        // onward, so the plateau reached at the end is carried past the last segment; with no
        // segments both parts sit at 0.
        WFunc wideStair = new WFunc(2);
        wideStair.segments[0] = new LinearSegment(0.0, 0.0, 0.0, false);
        wideStair.segments[1] = new LinearSegment(end, lastMax, 0.0, false);
        WFunc completeStairs = WFunc.max(stair, wideStair);
        
        return WFunc.max(completeStairs, fun);
        
    }
    
    /**
    * Simule la fonction "µ-\pi+"
    */
    public WFunc subx(WFunc serviceCurve, WFunc inCurve) {
        
        // Manage special case: special case in inCurve output of mu
        // [0+; +inf[ * -infini 
        // On retourne inCurve
        if (isDirac(serviceCurve)) {
            return inCurve;
        }
        
        // The difference must have at least one segment: with none, ls stays null and the segment
        // built after the loop throws NullPointerException.
        WFunc difference = WFunc.sub(serviceCurve, inCurve);
        
        int nb = difference.segments.length;
        WFunc res = new WFunc(nb + 1);
        LinearSegment ls = null;
        for (int i = 0; i < nb; i++) {
            ls = difference.segments[i];
            res.segments[i] = new LinearSegment(ls.x, ls.y, ls.grad, ls.leftopen);
        }
        // On recycle la derniere pente de ls ( on ne ramene pas -infini ) !!!
        double maxSlope = inCurve.getSustainedRate();
        // The extra segment repeats the start point of the last copied segment but takes inCurve's
        // sustained rate as its slope.
        res.segments[nb] = new LinearSegment(ls.x, ls.y, maxSlope, ls.leftopen);
        
        return res;
    }
    
    public boolean isDirac(WFunc fun) {
        Double latence = getDirac(fun);
        
        if (latence != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Matches a single segment starting at the origin and returns its slope; the zero-delay
     * infinite-burst flag is not checked, so toString must call getDirac first.
     */
    private Double getLinear(WFunc fun) {
        if (fun.segments.length == 1) {
            LinearSegment first = fun.segments[0];
            if (first.getX() == 0) {
                if (first.getY() == 0) {
                    return first.getGrad();
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the delay T of a Dirac-like curve, otherwise null. One origin segment with
     * is_zero_delay_infinite_burst set gives 0.0. Two segments from the origin where the second
     * has infinite y or infinite slope give the second start; for example, [0,0] then [3,+inf]
     * gives 3.0.
     */
    public Double getDirac(WFunc fun) {
        
        if (fun.segments.length == 1) {
            LinearSegment first = fun.segments[0];
            if (first.getX() == 0) {
                if (first.getY() == 0) {
                    if (fun.is_zero_delay_infinite_burst) {
                        return 0.0;
                    }
                }
            }
        } else if (fun.segments.length == 2) {
            LinearSegment first = fun.segments[0];
            if (first.getX() == 0) {
                if (first.getY() == 0) {
                    LinearSegment second = fun.segments[1];
                    // Dirac c'est [0,0]-[T,inf]
                    if (second.getY() == Double.POSITIVE_INFINITY) {
                        return second.getX();
                    }
                    // Dirac c'est [0,0]-[T,inf]
                    if (second.getGrad() == Double.POSITIVE_INFINITY) {
                        return second.getX();
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * The first matching shape wins, so the order is significant. A rate-latency with zero latency
     * prints as Linear. A curve of flat segments with an even count is caught by isHStep before
     * isStep; for example, flat segments at (0,0) and (1,5) print as HStairs(0,5).
     */
    public String toString(WFunc fun, long C, long L, long bag, long jitter) {
        
        if (fun.isNullFunction()) {
            return "Null()";
        }
        
        Double dirac = getDirac(fun);
        if (dirac != null) {
            return "Dirac(" + niceValue(dirac, C, L, bag, jitter) + ")";
        }
        
        Double rate = getLinear(fun);
        if (rate != null) {
            return "Linear(" + niceValue(rate, C, L, bag, jitter) + ")";
        }
        
        RL rl = isRateLatency(fun);
        if (rl != null) {
            if (rl.latency == 0) {
                return "Linear(" + niceValue(rl.rate, C, L, bag, jitter) + ")";
            } else {
                return "RateLatency(" + niceValue(rl.rate, C, L, bag, jitter) + "," + niceValue(rl.latency, C, L, bag, jitter) + ")";
            }
        }
        
        RL lb = isLeakyBucket(fun);
        if (lb != null) {
            return "LeakyBucket(" + niceValue(lb.rate, C, L, bag, jitter) + "," + niceValue(lb.latency, C, L, bag, jitter) + ")";
        }
        
        ArrayList<Double> hStairs = isHStep(fun);
        if (hStairs != null) {
            return "HStairs(" + collection2niceString(hStairs, C, L, bag, jitter) + ")";
        }
        
        ArrayList<Double> stairs = isStep(fun);
        if (stairs != null) {
            return "Stairs(" + collection2niceString(stairs, C, L, bag, jitter) + ")";
        }
        
        return affiche(fun, C, L, bag, jitter);
    }
    
    private String niceValue(String str, long C, long l, long lbag, long ljitter) {
        try {
            // Non-numeric text, such as a value already printed as "Infinite", is returned
            // unchanged.
            return niceValue(Double.parseDouble(str), C, l, lbag, ljitter);
        } catch (java.lang.NumberFormatException e) {
            return str;
        }
    }
    
    private String niceValue(double d, long C, long l, long lbag, long ljitter) {
        // l is scaled by 8 and lbag, ljitter by 0.001 before any comparison; each test then runs
        // in order and the first match names the value.
        double L = l * 8.0;
        double bag = lbag * 0.001;
        double jitter = ljitter * 0.001;
        
        // Catches positive infinity and any value above 1e23; negative infinity falls through to
        // the final numeric format.
        if (d > 100000000000000000000000.0) {
            return "Infinite";
        }
        
        if (d == 0) {
            return "0";
        }
        
        if (egale(d, C)) {
            return "C";
        }
        
        if (egale(d, L)) {
            return "L";
        }
        
        if (egale(d, 2 * L)) {
            return "2L";
        }
        
        if (egale(d, 3 * L)) {
            return "3L";
        }
        
        if (egale(d, 4 * L)) {
            return "4L";
        }
        
        // With C=100, l=125, lbag=10 and ljitter=0, L is 1000 and bag is 0.01, so 1 prints as
        // "bag*C" and 100000 as "L/bag". If two expressions are equal, the earlier test's name is
        // used.
        if (egale(d, C * bag)) {
            return "bag*C";
        }
        
        if (egale(d, L / bag)) {
            return "L/bag";
        }
        
        if (egale(d, 2 * L / bag)) {
            return "2L/bag";
        }
        
        if (egale(d, 3 * L / bag)) {
            return "3L/bag";
        }
        
        if (egale(d, bag)) {
            return "bag";
        }
        
        if (egale(d, 2 * bag)) {
            return "2bag";
        }
        
        if (egale(d, 3 * bag)) {
            return "3bag";
        }
        
        if (egale(d, jitter)) {
            return "jitter";
        }
        
        if (egale(d, bag - jitter)) {
            return "bag-jitter";
        }
        
        // The C > 0 guard keeps L / C from dividing by zero; with the numbers above, 10 prints as
        // "L/C".
        if (C > 0) {
            
            if (egale(d, L / C)) {
                return "L/C";
            }
            
            if (egale(d, bag + L / C)) {
                return "bag+L/C";
            }
            
            if (egale(d, 2 * bag + L / C)) {
                return "2bag+L/C";
            }
            
            if (egale(d, 3 * bag + L / C)) {
                return "3bag+L/C";
            }
            
        }
        
        return String.format("%.6f", d);
        
    }
    
    /**
     * Relative comparison with tolerance 1e-10 measured against d1, so egale(1.0, 1.0 + 1e-11) is
     * true. When d1 is exactly 0, only an exact 0 matches. Against an infinite d2 the ratio is
     * infinite and the result is false.
     */
    private static boolean egale(double d1, double d2) {
        if (d1 == 0) {
            return d2 == 0;
        } else {
            double dx = Math.abs((d2 - d1) / d1);
            if (dx < 1.e-10) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Each segment becomes a newline, a tab and "(x;y) slope=g", all three fields passed through
     * niceValue.
     */
    public String affiche(WFunc ac, long C, long L, long bag, long jitter) {
        StringBuilder sb = new StringBuilder();
        for (LinearSegment ls : ac.getSegments()) {
            sb.append(String.format("\n\t(%s;%s) slope=%s", niceValue(ls.getX(), C, L, bag, jitter), niceValue(ls.getY(), C, L, bag, jitter), niceValue(ls.getGrad(), C, L, bag, jitter)));
        }
        return sb.toString();
    }
    
    /**
     * Elements are rendered with toString, trimmed and re-parsed by the String niceValue, then
     * joined by commas with no spaces; an empty collection gives "".
     */
    private String collection2niceString(Collection<?> all, long C, long L, long bag, long jitter) {
        String res = "";
        for (Object o : all) {
            String s = o.toString();
            s = niceValue(s.trim(), C, L, bag, jitter);
            if (!res.isEmpty()) {
                res += ",";
            }
            res += s;
        }
        return res;
    }
    
    /**
     * Plain pair used by isRateLatency (rate, latency) and by isLeakyBucket, where the latency
     * field carries the burst, the y value of the second segment.
     */
    class RL {
        
        double rate;
        double latency;
        
        public RL(double rate, double latency) {
            this.rate = rate;
            this.latency = latency;
        }
        
    }
    
    /*
   * Retourne null sur échec
     */
    public RL isLeakyBucket(WFunc fun) {
        
        // Needs exactly two segments, the first from the origin and both with equal slope; the
        // result is that slope and the second segment's y. Continuity between the two segments is
        // not checked.
        if (fun.getSegmentCount() == 2) {
            LinearSegment first = fun.getSegment(0);
            LinearSegment second = fun.getSegment(1);
            if (first.getX() == 0) {
                if (first.getY() == 0) {
                    if (first.getGrad() == second.getGrad()) {
                        return new RL(second.getGrad(), second.getY());
                    }
                }
            }
        }
        
        return null;
    }
    
    /*
   * Retourne null sur échec
     */
    public RL isRateLatency(WFunc fun) {
        
        // Needs a flat first segment from the origin and a second starting at y=0; segments [0,0
        // slope 0] and [2,0 slope 5] give rate 5 and latency 2.
        if (fun.getSegmentCount() == 2) {
            LinearSegment first = fun.getSegment(0);
            LinearSegment second = fun.getSegment(1);
            if (first.getX() == 0) {
                if (first.getY() == 0) {
                    if (first.getGrad() == 0) {
                        if (second.getY() == 0) {
                            return new RL(second.getGrad(), second.getX());
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /*
   * Retourne null sur échec
     */
    public ArrayList<Double> isHStep(WFunc fun) {
        
        // Segments come in pairs of rising then flat. Every rising slope must equal the first one,
        // C, and only the first rising segment's start is checked. The list is C followed by each
        // plateau height; (0,0,10), (1,10,0), (3,10,10), (4,20,0) give [10, 10, 20].
        if ((fun.getSegmentCount() >= 2) && ((fun.getSegmentCount() % 2) == 0)) {
            ArrayList<Double> res = new ArrayList<>();
            
            double C = 0;
            
            for (int i = 0; i < fun.getSegmentCount(); i += 2) {
                // S'il y a 4 segments, 0 et 2 sont les droites montantes, 1 et 3 les paliers horizontaux
                LinearSegment first = fun.getSegment(i);
                LinearSegment second = fun.getSegment(i + 1);
                if (i == 0) {
                    if (first.getX() == 0) {
                        if (first.getY() == 0) {
                            C = first.getGrad();
                            res.add(C);
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    if (first.getGrad() != C) {
                        return null;
                    }
                }
                if (second.getGrad() != 0) {
                    return null;
                }
                res.add(second.getY());
            }
            
            return res;
        }
        
        return null;
    }
    
    /*
   * Retourne null sur échec
    */
    public ArrayList<Double> isStep(WFunc fun) {
        
        // Every segment must be flat and the first must start at x=0; a curve with no segments
        // yields an empty list, not null.
        ArrayList<Double> res = new ArrayList<>();
        
        for (int i = 0; i < fun.getSegmentCount(); i++) {
            LinearSegment first = fun.getSegment(i);
            if (first.getGrad() != 0) {
                return null;
            }
            if ((i == 0) && (first.getX() != 0)) {
                return null;
            }
            res.add(first.getY());
        }
        
        return res;
    }
    
    public static boolean egale(WFunc f1, WFunc f2) {
        // beautify is called on both arguments before comparing. Segments are then matched one for
        // one on x, y and grad using the relative tolerance; leftopen is not compared.
        f1.beautify();
        f2.beautify();
        if (f1.getSegmentCount() != f2.getSegmentCount()) {
            return false;
        }
        LinearSegment s1, s2;
        for (int i = 0; i < f1.getSegmentCount(); i++) {
            s1 = f1.getSegment(i);
            s2 = f2.getSegment(i);
            if (!egale(s1.getX(), s2.getX())) {
                return false;
            }
            if (!egale(s1.getY(), s2.getY())) {
                return false;
            }
            if (!egale(s1.getGrad(), s2.getGrad())) {
                return false;
            }
        }
        return true;
    }
    
    public static void rtcPrint(String name, WFunc curve) {
        // Writes one line to standard output such as
        // name=rtccurve([[0.0,0.0,5.0];[2.0,10.0,1.0]]); the doubles are printed with their full
        // default string form.
        System.out.print(name + "=rtccurve([");
        LinearSegment s;
        for (int i = 0; i < curve.getSegmentCount(); i++) {
            s = curve.getSegment(i);
            if (i > 0) {
                System.out.print(";");
            }
            System.out.printf("[%s,%s,%s]", s.x, s.y, s.grad);
        }
        System.out.println("]);");
    }
    
    public WFuncService convolute(WFuncService sc1, WFuncService sc2) {
        // A curve that does not start at 0 gets a flat zero segment inserted at the origin. The
        // caller's own WFuncService objects are modified, not copies.
        if (sc1.getSegment(0).getX() > 0) {
            sc1.addSegment(0, new LinearSegment(0.0, 0.0, 0.0, false));
        }
        if (sc2.getSegment(0).getX() > 0) {
            sc2.addSegment(0, new LinearSegment(0.0, 0.0, 0.0, false));
        }
        return Convolution.convolve(sc1, sc2);
    }
    
    public void simplify(WFunc acOut, double xLimit, double C) {
        int iLast = -1;
        int nbSegments = acOut.getSegmentCount();
        // iLast becomes the first index from 1 onward whose start exceeds xLimit. Nothing changes
        // if no such segment exists, if it is index 1, or if it is already the last segment.
        for (int i = 1; i < nbSegments; i++) {
            if (acOut.getSegment(i).getX() > xLimit) {
                iLast = i;
                break;
            }
        }
        if ((iLast <= 1) || (nbSegments - 1 <= iLast)) {
            return; // nothing to do
        }
        
        LinearSegment ls0 = acOut.getSegment(iLast);
        LinearSegment ls1;
        double gradMax = 0;
        double grad;
        // Walking from the end lets removeSegment(i) run without shifting the indices still to
        // visit. The kept segment's slope becomes the steepest chord from its start to each
        // removed start, never below 0. With starts (3,6), (5,10), (7,20), the chords are 2 and
        // 3.5, so the slope becomes 3.5.
        for (int i = nbSegments - 1; i > iLast; i--) {
            ls1 = acOut.getSegment(i);
            grad = (ls1.y - ls0.y) / (ls1.x - ls0.x);
            if (grad > gradMax) {
                gradMax = grad;
            }
            acOut.removeSegment(i);
        }
        acOut.getSegment(iLast).setGrad(gradMax);
    }
    
    /**
    * Corrige une courbe d'arrivée (AC) pour tenir compte de la capacité d'une
    * connexion : jusqu'à son intersection avec la droite de capacité, la courbe
    * est remplacée par cette droite.
    * 
    * Cas particuliers (on retourne une copie de out) :
    * si capacity est supérieure à la pente à droite de 0 de out,
    * si l'intersection n'existe pas ou ne tombe sur aucun segment de out.
    * 
    * @param capacity capacité
    */
    public WFunc shape(WFunc out, double capacity) {
        // If the capacity is steeper than the curve just right of 0, the capacity line never lies
        // under it, so an unchanged copy is returned.
        if (capacity > out.getGradientLimitRight(0)) {
            return new WFunc(out);
        }
        WFuncFactory factory = new WFuncFactory(0);
        WFunc linear = factory.linear(capacity);
        // calcul de l'intersection entre la courbe et la droite de capacité
        double x0 = WFunc.getXIntersection(out, linear);
        if (Double.isInfinite(x0)) {
            // impossible de trouver un segment d'intersection
            return new WFunc(out);
        }
        int i0 = out.getSegmentDefining(x0);
        if (i0 == -1) {
            // impossible de trouver un segment d'intersection
            return new WFunc(out);
        }
        // The result is a capacity segment from the origin, a segment at x0 with y = capacity * x0
        // and the slope of segment i0, then copies of out's segments after i0. With 4 segments and
        // i0 = 1, nbSegments is 4 and out[2], out[3] fill positions 2 and 3.
        int nbSegments = out.getSegmentCount() - i0 + 1; // on ajoute un segment
        WFunc out2 = new WFunc(nbSegments);
        out2.segments[0].x = 0;
        out2.segments[0].y = 0;
        out2.segments[0].grad = capacity;
        out2.segments[1].x = x0;
        out2.segments[1].y = capacity * x0;
        out2.segments[1].grad = out.segments[i0].grad;
        for (int i = 2; i < nbSegments; i++) {
            out2.segments[i].x = out.segments[i + i0 - 1].x;
            out2.segments[i].y = out.segments[i + i0 - 1].y;
            out2.segments[i].grad = out.segments[i + i0 - 1].grad;
        }
        
        return out2;
    }
    
    public WFunc zeroTill(WFunc out, double x0) {
        // Same splice as in shape, but the prefix is flat at 0, and the segment at x0 starts at
        // y=0 with the slope of the segment containing x0, whatever out's value there.
        int i0 = out.getSegmentDefining(x0);
        if (i0 == -1) {
            // impossible de trouver le segment contenant x0
            return new WFunc(out);
        }
        int nbSegments = out.getSegmentCount() - i0 + 1; // on ajoute un segment
        WFunc out2 = new WFunc(nbSegments);
        out2.segments[0].x = 0;
        out2.segments[0].y = 0;
        out2.segments[0].grad = 0;
        out2.segments[1].x = x0;
        out2.segments[1].y = 0;
        out2.segments[1].grad = out.segments[i0].grad;
        for (int i = 2; i < nbSegments; i++) {
            out2.segments[i].x = out.segments[i + i0 - 1].x;
            out2.segments[i].y = out.segments[i + i0 - 1].y;
            out2.segments[i].grad = out.segments[i + i0 - 1].grad;
        }
        
        return out2;
    }
    
}
