package com.beldera.djtrukolengterbaru2020;

import android.widget.Toast;

final class Audioplayer_1595050087_d652199267$19 implements Runnable {
    final Audioplayer_1595050087_d652199267 home;

    Audioplayer_1595050087_d652199267$19(Audioplayer_1595050087_d652199267 home) {
        this.home = home;
    }

    @Override
    public final void run() {
        this.home.removeDialog(3);
        Toast.makeText(this.home, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
