package com.beldera.djtrukolengterbaru2020;

final class Audioplayer_1595050087_d652199267$18 implements Runnable {

    final AudioItem item;
    final Audioplayer_1595050087_d652199267 home;

    Audioplayer_1595050087_d652199267$18(Audioplayer_1595050087_d652199267 home, AudioItem item) {
        this.home = home;
        this.item = item;
    }

    @Override
    public final void run() {
        this.home.removeDialog(3);
        this.home.hideProgress();
        this.home.refreshControls();
        this.home.trackTitle = this.item.title;
        this.home.trackArtist = "";
        this.home.trackAlbum = "";
        this.home.trackGenre = "";
        this.home.trackComment = "";
        this.home.trackPath = this.item.url;
        this.home.updateDetails();
        this.home.trackInfoReady = true;
        this.home.showDialog(2);
    }
}
