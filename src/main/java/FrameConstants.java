/**
 * Lists four shared frame sizes: 7, 7, 45 and 18.
 */
interface FrameConstants {
    int[] frameSizes = {7, 7, 45, 18};
}
