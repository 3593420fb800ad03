/**
 * Holds six level radii, maxLevel from Game.computeLimit and a squared release distance.
 */
interface LayoutConstants {
    int[] levelRadii = {28, 36, 44, 54, 64, 72};
    int maxLevel = Game.computeLimit(512, 2560);
    // 432 * 432 in 8-bit fixed point
    int releaseDistanceSquared = initReleaseDistanceSquared();

    static int initReleaseDistanceSquared() {
        return 432 * 432 << 8;
    }
}
