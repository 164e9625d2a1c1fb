/*
 * Builds random identifiers of a requested length: a buffer is filled with the bits of fresh
 * random UUIDs, converted with Base62.Base62GMP.encode and cut to length, optionally after a long
 * prefix converted the same way. It also wraps that encode and decode for whole strings.
 */
package io.eltatia.helper;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class UUIDHelper {
	// Base62 of the prefix (first two characters dropped) followed by random Base62 characters, cut to length
	public final static String getUUID(long prefix, int length) {
		// The buffer is length rounded down to a multiple of 16, plus 16, so it always exceeds
		// length bytes: length 20 gives 32 bytes, filled by two UUIDs.
		ByteBuffer buffer = ByteBuffer.wrap(new byte[(length / 16) * 16 + 16]);
		int n = buffer.limit();
		
		for(int i=0;i<n;i+=16) {
			UUID uuid = UUID.randomUUID();
			buffer.putLong(uuid.getMostSignificantBits());
			buffer.putLong(uuid.getLeastSignificantBits());
		}
		
		String str = new String(Base62.Base62GMP.encode(ByteBuffer.wrap(new byte[8]).putLong(prefix).array()));
		
		str = str.substring(2);
		
		return str.concat(new String(Base62.Base62GMP.encode(buffer.array()))).substring(0, length);
	}
	
	public final static String getUUID(int length) {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[(length / 16) * 16 + 16]);
		int n = buffer.limit();
		
		for(int i=0;i<n;i+=16) {
			UUID uuid = UUID.randomUUID();
			buffer.putLong(uuid.getMostSignificantBits());
			buffer.putLong(uuid.getLeastSignificantBits());
		}
		
		return new String(Base62.Base62GMP.encode(buffer.array())).substring(0, length);
	}
	
	public final static String getShortUUID() {
		return getUUID(16);
	}
	
	public final static String getMediumUUID() {
		return getUUID(32);
	}
	
	public final static String getLongUUID() {
		return getUUID(48);
	}
	
	/**
	 * getBytes and new String without a charset use the platform default; null or blank input is
	 * returned unchanged.
	 */
	public static String encodeBase62ToString(String original) {
		if(original == null || original.trim().isEmpty() ) return original;
		
		return new String(Base62.Base62GMP.encode(original.getBytes()));
	}
	
	
	public static String decodeBase62ToString(String original) {
		if(original == null || original.trim().isEmpty() ) return original;
		
		return new String(Base62.Base62GMP.decode(original.getBytes()));
	}
}
