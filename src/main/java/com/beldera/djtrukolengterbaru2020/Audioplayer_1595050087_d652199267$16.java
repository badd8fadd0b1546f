package com.beldera.djtrukolengterbaru2020;

final class Audioplayer_1595050087_d652199267$16 implements AdProvider.Listener {

    final AudioItem item;
    final Audioplayer_1595050087_d652199267 home;

    Audioplayer_1595050087_d652199267$16(Audioplayer_1595050087_d652199267 home, AudioItem item) {
        this.home = home;
        this.item = item;
    }

    @Override
    public final void onFailure(AdFailure adError) {
        this.home.handleAdFailure(this.item, adError);
    }

    @Override
    public final void onStatus(String placementId, int nonHumanDimen) {
        // Only status codes -3 and -1 record placementId; any other code keeps the last recorded
        // id.
        if (nonHumanDimen == -3 || nonHumanDimen == -1) {
            this.home.lastPlacementId = placementId;
        }
    }
}
