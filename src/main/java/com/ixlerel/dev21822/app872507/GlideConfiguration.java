package com.ixlerel.dev21822.app872507;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Asks Glide to decode bitmaps as ARGB_8888, four bytes per pixel.
 */
@SuppressWarnings("unused")
public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
