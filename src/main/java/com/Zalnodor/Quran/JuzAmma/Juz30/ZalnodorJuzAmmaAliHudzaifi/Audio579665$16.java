package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

/**
 * Hands fetched stream info for this audio item to the outer Audio579665 through access$2900.
 */
final class Audio579665$16 implements StreamInfoFetcher.Listener {
    final /* synthetic */ Audio579665 outer$0;
    final /* synthetic */ AudioItem val$audio;
    
    Audio579665$16(final Audio579665 outer$0, final AudioItem val$audio) {
        this.outer$0 = outer$0;
        this.val$audio= val$audio;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        Audio579665.access$2900(this.outer$0, this.val$audio, streamInfo);
    }
    
    @Override
    public final void onStatus(final String message, final int n) {
        // Only codes -3 and -1 store the message as lastErrorMessage; other codes are ignored.
        if (n == -3 || n == -1) {
            this.outer$0.lastErrorMessage = message;
        }
    }
}
