import fr.belsarel.WMaths.*;

/**
 * Bounds two flows with WFuncUtil and prints them.
 */
public class Example {
    
    public static void main(String[] args) {
        WFuncUtil util = new WFuncUtil();
        WFuncFactory factory = new WFuncFactory(0);
        
        // Frames of 1000 bytes (8000 bits) every 2 ms, four of them, through a 100 Mbit/s link.
        WFunc stairs = new WFunc(5);
        for (int i = 1; i < 5; i++) {
            stairs.segments[i] = new LinearSegment(0.002 * Math.max(0, i - 1), 8000 * i, 0, true);
        }
        WFuncServiceMax link = new WFuncServiceMax(factory.linear(1e8));
        WFunc out = util.combineAlphaBeta(new WFuncArrival(stairs), link);
        System.out.println("frames through the link: " + util.toString(out, 100000000, 1000, 2, 1));
        
        // A token bucket of rate 2 and burst 10 through a server of rate 5 and latency 3.
        WFunc bucket = new WFunc(2);
        bucket.segments[0].grad = 2;
        bucket.segments[1] = new LinearSegment(0, 10, 2, true);
        WFunc server = new WFunc(2);
        server.segments[1] = new LinearSegment(3, 0, 5, false);
        WFunc output = util.deconvolve(new WFuncArrival(bucket), new WFuncService(server));
        System.out.println("bucket through the server: " + util.toString(output, 0, 0, 0, 0));
    }
    
}
