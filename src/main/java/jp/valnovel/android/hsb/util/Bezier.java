/*
 * Evaluates a cubic Bezier curve from four control points, either at one parameter t or at evenly
 * spaced t values written into a caller's array.
 */
package jp.valnovel.android.hsb.util;

import android.graphics.PointF;

public class Bezier {
    
    public static PointF PointOnCubicBezier(PointF[] cp, float t) {
        PointF pat = new PointF();
        float ax, bx, cx;
        float ay, by, cy;
        float tSquared, tCubed;
        // t^2
        tSquared = t * t;
        
        // t^3
        tCubed = tSquared * t;
        // These are the power-basis coefficients: the sum is cp[0] at t = 0 and cp[3] at t = 1.
        // For x values 0, 1, 2, 3 they give c = 3, b = 0, a = 0, so x = 3t.
        cx = 3.0f * (cp[1].x - cp[0].x);
        bx = 3.0f * (cp[2].x - cp[1].x) - cx;
        ax = cp[3].x - cp[0].x - cx - bx;
        /* compute point */
        pat.x = ax * tCubed + bx * tSquared + cx * t + cp[0].x;
        
        cy = 3.0f * (cp[1].y - cp[0].y);
        by = 3.0f * (cp[2].y - cp[1].y) - cy;
        ay = cp[3].y - cp[0].y - cy - by;
        /* compute point */
        pat.y = ay * tCubed + by * tSquared + cy * t + cp[0].y;
        
        return pat;
    }

    public void ComputeBezier(PointF[] cp, int numberOfPoints, PointF[] curve) {
        int i;
        float dt;
        
        // The spacing puts the last sample exactly on t = 1; five points give t = 0, 0.25, 0.5,
        // 0.75, 1. It needs at least two points, and curve needs numberOfPoints slots.
        dt = 1.0f / (numberOfPoints - 1);
        for (i = 0; i < numberOfPoints; i++)
            curve[i] = PointOnCubicBezier(cp, i * dt);
    }
}
