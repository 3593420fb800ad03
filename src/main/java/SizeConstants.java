/**
 * Holds one squared range, computed once as Game.mulFixed of 11520 with itself.
 */
interface SizeConstants {
    int vortexRangeSquared = Game.mulFixed(11520, 11520);
}
