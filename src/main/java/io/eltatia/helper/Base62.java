package io.eltatia.helper;

/**
 * Base62 codecs for ids, digests and cipher text. Base62GMP is the GMP-alphabet codec
 * (0-9, A-Z, a-z) of io.seruco.encoding:base62.
 */
public final class Base62 {
	/**
	 * One shared instance. The GMP order puts digits first, then upper case, then lower case, so
	 * 12345 = 3·3844 + 13·62 + 7 encodes as "3D7".
	 */
	public static final io.seruco.encoding.base62.Base62 Base62GMP = io.seruco.encoding.base62.Base62.createInstanceWithGmpCharacterSet();

	private Base62() {
	}
}
