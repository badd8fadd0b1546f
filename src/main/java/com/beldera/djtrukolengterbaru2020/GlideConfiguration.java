package com.beldera.djtrukolengterbaru2020;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decodes images with 4 bytes per pixel, keeping full colour and alpha at a higher memory
        // cost.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
