package com.beldera.djtrukolengterbaru2020;

final class Audioplayer_1595050087_d652199267$17 implements TrackDetailsListener {

    final AudioItem item;
    final Audioplayer_1595050087_d652199267 home;

    Audioplayer_1595050087_d652199267$17(Audioplayer_1595050087_d652199267 home, AudioItem item) {
        this.home = home;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        this.home.removeDialog(3);
        this.home.hideProgress();
        this.home.trackTitle = this.item.title;
        // Null details still open the dialog, with empty artist, album and genre.
        if (trackDetails != null) {
            this.home.trackArtist = trackDetails.artist;
            this.home.trackAlbum = trackDetails.album;
            this.home.trackGenre = trackDetails.genre;
        } else {
            this.home.trackArtist = "";
            this.home.trackAlbum = "";
            this.home.trackGenre = "";
        }
        this.home.trackComment = "";
        this.home.trackPath = this.item.url;
        this.home.updateDetails();
        this.home.trackInfoReady = true;
        this.home.refreshControls();
        this.home.showDialog(2);
    }
}
