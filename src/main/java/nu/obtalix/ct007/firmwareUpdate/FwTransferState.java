package nu.obtalix.ct007.firmwareUpdate;

/**
 * Tracks the state of the image transfer: the block index, the error count,
 * the total # of blocks in the image and the elapsed time in ms.
 */
class FwTransferState {
    /**
     * The enclosing {@link FwUpdateActivity}
     */
    final FwUpdateActivity activity;
    /**
     * The index of the line or block of the file most recently transferred
     */
    int index;
    /**
     * Number of blocks sent so far; it is also the number of the next block.
     */
    short blocksSent;
    /**
     * The total number of 'blocks' comprising the file being transferred.
     * A block is 4 bytes.
     */
    short totalBlocks;
    /**
     * Elapsed time in ms
     */
    int elapsedMs;

    /**
     * Constructor
     * @param fwUpdateActivity
     */
    FwTransferState(FwUpdateActivity fwUpdateActivity) {
        this.activity = fwUpdateActivity;
        this.index = 0;
        this.blocksSent = (short) 0;
        this.totalBlocks = (short) 0;
        this.elapsedMs = 0;
    }

    /**
     * Sets the {@link #totalBlocks} based on the length of the {@link FwUpdateActivity#imageInfo} struct,
     * AND resets {@link #index}, {@link #blocksSent}, and {@link #elapsedMs} to 0.
     */
    void reset() {
        this.index = 0;
        this.blocksSent = (short) 0;
        this.elapsedMs = 0;
        // imageInfo must be set before this runs. Integer division drops a partial block, so 1030
        // bytes gives 257 blocks. Images of 131072 bytes or more wrap negative in the short cast.
        this.totalBlocks = (short)(this.activity.imageInfo.length / 4);
    }
}
