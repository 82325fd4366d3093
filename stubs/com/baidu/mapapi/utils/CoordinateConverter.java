/*
 * Stand-in for Baidu map SDK's CoordinateConverter for Baidu sources: BD09LL (degrees) and BD09MC
 * (Baidu Mercator metres) to GCJ02, with the published conversion formulae.
 */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType {
        BD09LL, BD09MC
    }

    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private static final double[] MC_BAND = {12890594.86, 8362377.87, 5591021, 3481989.83, 1678043.12, 0};
    private static final double[][] MC2LL = {
            {1.410526172116255e-8, 0.00000898305509648872, -1.9939833816331, 200.9824383106796,
                    -187.2403703815547, 91.6087516669843, -23.38765649603339, 2.57121317296198,
                    -0.03801003308653, 17337981.2},
            {-7.435856389565537e-9, 0.000008983055097726239, -0.78625201886289, 96.32687599759846,
                    -1.85204757529826, -59.36935905485877, 47.40033549296737, -16.50741931063887,
                    2.28786674699375, 10260144.86},
            {-3.030883460898826e-8, 0.00000898305509983578, 0.30071316287616, 59.74293618442277,
                    7.357984074871, -25.38371002664745, 13.45380521110908, -3.29883767235584,
                    0.32710905363475, 6856817.37},
            {-1.981981304930552e-8, 0.000008983055099779535, 0.03278182852591, 40.31678527705744,
                    0.65659298677277, -4.44255534477492, 0.85341911805263, 0.12923347998204,
                    -0.04625736007561, 4482777.06},
            {3.09191371068437e-9, 0.000008983055096812155, 0.00006995724062, 23.10934304144901,
                    -0.00023663490511, -0.6321817810242, -0.00663494467273, 0.03430082397953,
                    -0.00466043876332, 2555164.4},
            {2.890871144776878e-9, 0.000008983055095805407, -3.068298e-8, 7.47137025468032,
                    -0.00000353937994, -0.02145144861037, -0.00001234426596, 0.00010322952773,
                    -0.00000323890364, 826088.5}};

    private CoordType from;
    private LatLng coord;

    public CoordinateConverter from(CoordType from) {
        this.from = from;
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    /**
     * This stub turns Baidu coordinates (BD09LL or BD09MC) into GCJ02. The Baidu SDK's converter
     * works the other way, turning coordinates from other systems into Baidu's BD09LL.
     */
    public LatLng convert() {
        if (from == null || coord == null) {
            return null;
        }
        LatLng bd09ll = from == CoordType.BD09MC ? mercatorToDegrees(coord.longitude, coord.latitude) : coord;
        double x = bd09ll.longitude - 0.0065;
        double y = bd09ll.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
    }

    private static LatLng mercatorToDegrees(double x, double y) {
        double[] c = MC2LL[MC2LL.length - 1];
        for (int i = 0; i < MC_BAND.length; i++) {
            if (Math.abs(y) >= MC_BAND[i]) {
                c = MC2LL[i];
                break;
            }
        }
        double lng = c[0] + c[1] * Math.abs(x);
        double t = Math.abs(y) / c[9];
        double lat = c[2] + c[3] * t + c[4] * t * t + c[5] * Math.pow(t, 3) + c[6] * Math.pow(t, 4)
                + c[7] * Math.pow(t, 5) + c[8] * Math.pow(t, 6);
        return new LatLng(y < 0 ? -lat : lat, x < 0 ? -lng : lng);
    }
}
