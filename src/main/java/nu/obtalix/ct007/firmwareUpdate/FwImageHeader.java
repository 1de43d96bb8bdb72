package nu.obtalix.ct007.firmwareUpdate;

/**
 * Image header fields: the version/type word, the length in 4-byte units, the 4-byte UID and the
 * type letter.
 */
class FwImageHeader {
    short version;
    int length;
    byte[] uid;
    Character type;
    final FwUpdateActivity activity;

    FwImageHeader(FwUpdateActivity fwUpdateActivity) {
        this.activity = fwUpdateActivity;
        this.uid = new byte[4];
    }
}
