/*
 * Computes distances between points given as longitude and latitude in degrees, using three
 * formulas of rising cost and accuracy, and turns a search radius into a bounding box in degrees.
 * Each distance is worked out in miles and then multiplied by uom, and the unit constants are
 * units per mile, so passing one of them converts the result while MILES leaves it in miles.
 */
package com.dalvevel.util.geo;

public class GeoCalc {

    public static final double EARTH_RADIUS = 3963.19;

    public static final double MILES = 1.0;
    /**
     * Each unit constant is a count per mile, so 2 miles times METERS gives 3218.688 meters.
     */
    public static final double METERS = 1609.344;
    public static final double KILOMETERS = 1.609344;
    public static final double FEET = 5280.0;
    public static final double YARDS = 1760.0;

    public static final double MILES_PER_DEGREE_LATITUDE = 69.17;
    public static final double MILES_PER_DEGREE_LONGITUDE = 52.99;
    /**
     * Degrees per radian: dividing a value in degrees by it gives radians.
     */
    private static final double TORADIANS = 57.2957795;

    public static double getDistanceRough(double lon1, double lat1, double lon2, double lat2, double uom) {
        if ( lon1 == lon2 && lat1 == lat2) {
            return 0.0;
        }
        // Flat-plane Pythagoras with a fixed miles-per-degree on each axis; points one degree of
        // latitude apart give 69.17 times uom.
        return java.lang.Math.sqrt(Math.pow(MILES_PER_DEGREE_LATITUDE * (lat2-lat1),2) + Math.pow(MILES_PER_DEGREE_LONGITUDE * (lon2-lon1),2)) * uom;
    }

    public static double getDistanceApproximate(double lon1, double lat1, double lon2, double lat2, double uom) {
        if ( lon1 == lon2 && lat1 == lat2) {
            return 0.0;
        }
        // Scales the longitude span by cos(lat1), so at latitude 60 one degree of longitude counts
        // as about 34.6 miles instead of 69.17.
        return java.lang.Math.sqrt(Math.pow(MILES_PER_DEGREE_LATITUDE * (lat2-lat1),2) + Math.pow(MILES_PER_DEGREE_LATITUDE * (lon2-lon1) * Math.cos(lat1/TORADIANS),2)) * uom;
    }

    public static double getDistanceAccurate(double lon1, double lat1, double lon2, double lat2, double uom) {
        double longitude1 = lon1;
        double latitude1 = lat1;
        double longitude2 = lon2;
        double latitude2 = lat2;

        lon1 = lon1 / TORADIANS;
        lat1 = lat1 / TORADIANS;
        lon2 = lon2 / TORADIANS;
        lat2 = lat2 / TORADIANS;

        // Identical points return 0 before acos is reached, because rounding can push its argument
        // just past 1 there and give NaN.
        if ( longitude1 == longitude2 && latitude1 == latitude2) {
            return 0.0;
        }

        // Spherical law of cosines on the radian values: the central angle times the radius in
        // miles.
        double distance = EARTH_RADIUS * Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2-lon1));
        return distance * uom;
    }

    public static double getMilesPerDegreeLongitude(double latitude) {
        // miles per degree of longitude at the equator, scaled by latitude
        return 69.17071438211407 * java.lang.Math.cos(java.lang.Math.toRadians(latitude));
    }

    public static double[] getSearchMBR(double distance, double uom, double longitude, double latitude) {
        double milesPerDegLon = getMilesPerDegreeLongitude(latitude);

        // distance/uom brings the radius back to miles; 10 miles at latitude 0 gives about 0.1446
        // degrees on each axis.
        double distanceLon = distance/uom / milesPerDegLon;
        double distanceLat = distance/uom / MILES_PER_DEGREE_LATITUDE;

        // The array order is min latitude, min longitude, max latitude, max longitude.
        double[] mbr = new double[4];
        mbr[0] = latitude - distanceLat;
        mbr[1] = longitude - distanceLon;
        mbr[2] = latitude + distanceLat;
        mbr[3] = longitude + distanceLon;

        return mbr;
    }

    public static double milesToDegrees(double radiusMi) {
        if (radiusMi == 0)
            return 0;
        return radiusMi / MILES_PER_DEGREE_LATITUDE;
    }
}
