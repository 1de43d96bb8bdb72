package nu.obtalix.ct007.firmwareUpdate;

/**
 * Per-frame fields. The buffer is fixed at 4 bytes, one transfer block.
 */
class FwFrameBuffer {
    short command;
    int length;
    byte[] buffer;
    Character status;
    final FwUpdateActivity activity;

    FwFrameBuffer(FwUpdateActivity fwUpdateActivity) {
        this.activity = fwUpdateActivity;
        this.buffer = new byte[4];
    }
}
