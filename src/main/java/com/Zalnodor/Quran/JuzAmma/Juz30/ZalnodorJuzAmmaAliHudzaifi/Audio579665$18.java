package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

/**
 * Shows dialog 2 with only the item's title and source; artist, album, genre and comment are
 * cleared.
 */
final class Audio579665$18 implements Runnable {
    final /* synthetic */ Audio579665 outer$0;
    final /* synthetic */ AudioItem val$audio;
    
    Audio579665$18(final Audio579665 outer$0, final AudioItem val$audio) {
        this.outer$0 = outer$0;
        this.val$audio= val$audio;
    }
    
    public final void run() {
        this.outer$0.removeDialog(3);
        Audio579665.access$4500(this.outer$0);
        // access$4700 runs before the track fields are set, the reverse of the TrackInfoCallback
        // path.
        Audio579665.access$4700(this.outer$0);
        this.outer$0.trackTitle = this.val$audio.title;
        this.outer$0.trackArtist = "";
        this.outer$0.trackAlbum = "";
        this.outer$0.trackGenre = "";
        this.outer$0.trackComment = "";
        this.outer$0.trackSource = this.val$audio.source;
        Audio579665.access$4300(this.outer$0);
        this.outer$0.trackInfoShown = true;
        this.outer$0.showDialog(2);
    }
}
