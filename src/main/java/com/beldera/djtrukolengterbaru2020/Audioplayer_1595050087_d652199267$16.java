package com.beldera.djtrukolengterbaru2020;

final class Audioplayer_1595050087_d652199267$16 implements TrackInfoTask.Callback {

    final AudioItem item;
    final Audioplayer_1595050087_d652199267 home;

    Audioplayer_1595050087_d652199267$16(Audioplayer_1595050087_d652199267 home, AudioItem item) {
        this.home = home;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        this.home.handleTrackInfo(this.item, trackDetails);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 record the message; any other code keeps the last recorded
        // one.
        if (errorCode == -3 || errorCode == -1) {
            this.home.errorMessage = errorMessage;
        }
    }
}
