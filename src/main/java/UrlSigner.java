/**
 * Builds a signed request URL from communityUrl, a 32-digit hex nonce taken from the three nonce
 * fields, a language and a signature. buildSignedUrl packs the nonce into a seed, runs it through
 * as many mixing rounds as the GID number found in communityUrl, then XORs the result with gid and
 * prefixes a checksum byte. communityUrl must be set before calling, since parseGid reads it.
 * nextRandom is a separate 48-bit linear congruential generator.
 */
public final class UrlSigner {
	public static String communityUrl = null;
	public static long nonceHigh = 0;
	public static int nonceLow = 0;
	public static int nonceTail = 0;
	private static long randomState = System.currentTimeMillis();

	public static final String buildSignedUrl(int gid, String language)
	{
		String nonceHash = generateNonce();
		String sign = formatSignature(gid, computeChecksum(nonceHash));
		StringBuffer buf = new StringBuffer();
		buf.append(communityUrl).append("=").append(nonceHash)
                                    .append("&l=").append(language)
									.append("&s=").append(sign);
		return buf.toString();
	}

	private static int computeChecksum(String nonceHash)
	{
		long nonceBits = 0;
		for (int i=0; i<nonceHash.length() && i<16; i++) {
			// Each hex digit is ORed in and then shifted left, and only the low 32 bits feed the
			// seed.
			nonceBits |= "0123456789abcdef".indexOf(nonceHash.charAt(i)) & 0xf;
			nonceBits <<= 4;
		}
		
		int seed = (int)nonceBits + 19760418;
		if ( seed == 0 )
			seed = 19760418;
		int multiplier = (seed * seed) * 3 + seed;
		int increment = (seed * seed) * 7 + seed;
		int count = parseGid(communityUrl);
		for (int pos=0; pos<count; ++pos)
		{
			seed *= multiplier;
			seed += increment;
			seed >>= 4;
		}
		
		return seed;
	}

	static int parseGid(String url)
	{
		// No "GID=" gives zero mixing rounds; a non-numeric value throws NumberFormatException.
		int start = url.indexOf("GID=");
		if ( start < 0 )
			return 0;
		
		start += "GID=".length();
		int end = url.indexOf("&", start);
		if ( end < 0 ) {
			end = url.length();
		}
		
		return Integer.parseInt(url.substring(start, end));
	}

	private static String formatSignature(int gid, int signature)
	{
		int sign = signature ^ gid;
		// Makes the byte sum of sign plus csum zero mod 256, for example bytes 0x05 and 0x01 give
		// 250, which is "fa". A sum of zero gives 256, and the mask reduces it to 0.
		int csum = 256 - ((((sign)&0xff) + ((sign>>8) & 0xff) + ((sign>>16) & 0xff) + ((sign>>24) & 0xff)) & 0xff);
		csum &= 0xff;

		StringBuffer buf = new StringBuffer();
		String head = Integer.toHexString(csum);
		if ( head.length() != 2 ) {
			buf.append('0');
		}
		buf.append(head);
		// The signature hex is not zero-padded, so its length varies.
		head = Integer.toHexString(sign);
		buf.append(head);
		return buf.toString();
	}

	private static String generateNonce()
	{
		char[] ret = new char[32];
		writeHex(ret,  0, 16, nonceHigh);
		writeHex(ret, 16,  8, nonceLow);
		writeHex(ret, 24,  8, nonceTail);
		return new String(ret);
	}

	private static void writeHex(char[] buffer, int pos, int num, long value)
	{
		for (int i=num-1; i>=0; --i)
		{
			buffer[pos++] = "0123456789abcdef".charAt((int)(value >>> (i<<2)) & 0xf);
		}
	}

    public static final int nextRandom(int max)
	{
		randomState = (randomState * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		// Returns the top max bits of the state, so the result lies in 0 to 2^max - 1.
		return (int)(randomState >>> (48-max));
    }
}
