package com.velvevia.lagu_letto_band.lengkap_offline;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a(final GlideBuilder builder) {
        // PREFER_ARGB_8888 asks for 8 bits per channel, including alpha.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
