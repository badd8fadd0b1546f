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
        this.home.detailTitle = this.item.title;
        this.home.detailArtist = "";
        this.home.detailAlbum = "";
        this.home.detailGenre = "";
        this.home.detailComment = "";
        this.home.detailUrl = this.item.url;
        this.home.updateDetails();
        this.home.detailsShown = true;
        this.home.showDialog(2);
    }
}
