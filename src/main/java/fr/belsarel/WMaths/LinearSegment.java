package fr.belsarel.WMaths;

/**
 * A segment of a piecewise-linear curve: it starts at x with value y and slope grad. When leftopen
 * is set, the value at x belongs to the segment before.
 */
public class LinearSegment {
    
    public double x;
    public double y;
    public double grad;
    public boolean leftopen;
    
    public LinearSegment(double x, double y, double grad, boolean leftopen) {
        this.x = x;
        this.y = y;
        this.grad = grad;
        this.leftopen = leftopen;
    }
    
    public double getX() {
        return x;
    }
    
    public double getY() {
        return y;
    }
    
    public double getGrad() {
        return grad;
    }
    
    public void setGrad(double grad) {
        this.grad = grad;
    }
    
}
