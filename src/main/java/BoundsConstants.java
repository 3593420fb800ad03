/**
 * Holds one bound, computed once by Game.computeLimit from 1024 and 2560.
 */
interface BoundsConstants {
    int boundsValue = Game.computeLimit(1024, 2560);
}
