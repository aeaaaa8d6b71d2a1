package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

final class Audio579665$17 implements TrackInfoCallback {
    final /* synthetic */ Audio579665 outer$0;
    final /* synthetic */ AudioItem val$audio;
    
    Audio579665$17(final Audio579665 outer$0, final AudioItem val$audio) {
        this.outer$0 = outer$0;
        this.val$audio= val$audio;
    }
    
    /**
     * A null trackInfo still shows dialog 2, with artist, album and genre blank; title and source
     * always come from the AudioItem.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer$0.removeDialog(3);
        Audio579665.access$4500(this.outer$0);
        this.outer$0.trackTitle = this.val$audio.title;
        if (trackInfo != null) {
            this.outer$0.trackArtist = trackInfo.artist;
            this.outer$0.trackAlbum = trackInfo.album;
            this.outer$0.trackGenre = trackInfo.genre;
        }
        else {
            this.outer$0.trackArtist = "";
            this.outer$0.trackAlbum = "";
            this.outer$0.trackGenre = "";
        }
        // The comment is always blank on this path.
        this.outer$0.trackComment = "";
        this.outer$0.trackSource = this.val$audio.source;
        Audio579665.access$4300(this.outer$0);
        this.outer$0.trackInfoShown = true;
        // Here access$4700 runs only after the track fields and trackInfoShown are set.
        Audio579665.access$4700(this.outer$0);
        this.outer$0.showDialog(2);
    }
}
