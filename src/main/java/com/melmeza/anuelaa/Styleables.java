package com.melmeza.anuelaa;

/** The attribute arrays that views read by index; the indexes are fixed by res/values/attrs.xml. */
public final class Styleables {
	public static final class Attrs {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
