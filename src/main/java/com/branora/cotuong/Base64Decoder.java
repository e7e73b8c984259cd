/*
 * Decodes base64-style text written with its own 64-character alphabet instead of the standard
 * one, turning each four characters into three bytes and those bytes into a String using the
 * platform default charset. The static block builds the alphabet and a 128-entry reverse table
 * once, and decode is the only public entry point.
 */
package com.branora.cotuong;

public final class Base64Decoder {
    private static byte[] decodeTable = null;
    private static char[] alphabet = new char[64];
    
    static {
        // The resulting order is lowercase z down to a, then A to Z, 0 to 9, '+' and '/', so 'z'
        // decodes to 0 and '/' to 63.
        int index = 0;
        for (int i = (int)'z'; i >= (int)'a'; i--)
            alphabet[index++] = (char)i;
        
        for (int i = (int)'A'; i <= (int)'Z'; i++)
            alphabet[index++] = (char)i;
        
        for (int i = '0'; i <= '9'; i++)
            alphabet[index++] = (char)i;
            
        alphabet[index++] = '+';
        alphabet[index++] = '/';
        
        // Entries stay -1 for any character outside the alphabet, and decodeChars rejects those.
        decodeTable = new byte[128];
        for (int i = 0; i < decodeTable.length; i++)            
            decodeTable[i] = -1;
        for (int i = 0; i < 64; i++)
            decodeTable[alphabet[i]] = (byte)i;
    }
        
    /**
         * Decodes the specified string, encoded with this class's alphabet, into a String.
         *
         * @param value the encoded string (not null)
         * @return the decoded string (not null)
     * @throws IllegalArgumentException
         *          if the input is not valid encoded data.
     */
    public static String decode(String value) {	
        char[] in = value.toCharArray();
        return new String(decodeChars(in, 0, in.length));
    }
    
    private static byte[] decodeChars(char[] in, int iOff, int iLen) {
        // The length check runs before '=' padding is stripped, so padded input must keep its
        // padding to pass.
        if (iLen % 4 != 0) throw new IllegalArgumentException ("Length of encoded input string is not valid.");
        while (iLen > 0 && in[iOff + iLen - 1] == '=') iLen--;
        // Output size after padding is removed: for example, 8 characters ending in two '=' leave
        // 6, giving 18 / 4 = 4 bytes.
        int oLen = (iLen * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = iOff, iEnd = iOff + iLen, op = 0;
        while (ip < iEnd) {
            int i0 = in[ip++];
            int i1 = in[ip++];
            // A short final group is filled with a placeholder character, and the op < oLen checks
            // below keep its bits out of the output.
            int i2 = ip < iEnd ? in[ip++] : 'A';
            int i3 = ip < iEnd ? in[ip++] : 'A';
            // This check must come before the lookups, since the table only covers codes 0 to 127.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127)
                throw new IllegalArgumentException("Illegal character in encoded data.");
                    
            byte b0 = decodeTable[i0];
            byte b1 = decodeTable[i1];
            byte b2 = decodeTable[i2];
            byte b3 = decodeTable[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
                throw new IllegalArgumentException ("Illegal character in encoded data.");
                
            // Packs four 6-bit values into three bytes; for example, values 1 and 2 give byte0 =
            // (1 << 2) | (2 >>> 4) = 4.
            int byte0 = (b0 << 2) | (b1 >>> 4);
            int byte1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int byte2 = ((b2 & 3) << 6) | b3;
            if (op < oLen) out[op++] = (byte) byte0;
            if (op < oLen) out[op++] = (byte) byte1;                
            if (op < oLen) out[op++] = (byte) byte2;                                
        }        
        return out;
    }
    

}
