package fr.belsarel.WMaths;

public class WFuncFactory {
    
    public WFuncFactory(int n) {
    }
    
    /**
     * The line of the given rate through the origin.
     */
    public WFunc linear(double rate) {
        WFunc f = new WFunc(1);
        f.segments[0].grad = rate;
        return f;
    }
    
}
