interface SizeConstants {
    /**
     * Computed by Game at class initialisation from two equal inputs.
     */
    int defaultSize = Game.scaleValue(11520, 11520);
}
