/**
 * Small groups of integer ids held as shared arrays; sharedFiveEleven and sharedFiveElevenAlt are
 * the very array pairFiveEleven, so a write through any of them shows in all three.
 */
interface IdTable {
    int[] zeroGroup = {0};
    int[] pairOneEight = {1, 8};

    int[] pairTwoFourteen = {2, 14};
    int[] pairThreeTen = {3, 10};
    int[] pairFourTwelve = {4, 12};
    int[] pairFiveEleven = {5, 11};

    int[] quadSevenToNine = {7, 8, 9, 1};
    int[] quadThirteenToFifteen = {13, 14, 15, 2};

    /**
     * A separate array from pairThreeTen, equal only in values.
     */
    int[] pairThreeTenAlt = {3, 10};
    int[] pairFourTwelveAlt = {4, 12};
    int[] sharedFiveEleven = pairFiveEleven;
    int[] triple = {6, 5, 11};

    int[] sharedFiveElevenAlt = pairFiveEleven;
    int[] singleSeven = {7};
    int[] eightNine = initEightNine();

    int[] singleThirteen = {13};
    int[] fourteenFifteen = initFourteenFifteen();

    static int[] initEightNine() {
        return new int[]{8, 9};
    }

    static int[] initFourteenFifteen() {
        return new int[]{14, 15};
    }
}
