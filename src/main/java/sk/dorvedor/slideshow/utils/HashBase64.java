/*
 * Converts bytes to and from Base64 text whose alphabet ends with '-' and '_' and which writes no
 * '=' padding. Two tables filled once in static blocks drive both directions: encodeTable maps a
 * 6-bit value to its character, and decodeTable maps a character code back to that value.
 */
package sk.dorvedor.slideshow.utils;

public class HashBase64 {
	
	/**
	 * Indexed by character code; every slot starts as -1 and only the 64 alphabet characters get
	 * values 0 to 63.
	 */
	static private byte[] decodeTable = new byte[255];
	static
	  {
	    int i;
	    
	    for (i = 0; i < 255; i++)
	      {
	    	  decodeTable[i] = -1;
	      }
	    
	    for (i = 'Z'; i >= 'A'; i--)
	      {
	    	  decodeTable[i] = (byte) (i - 'A');
	      }
	    
	    for (i = 'z'; i >= 'a'; i--)
	      {
	    	  decodeTable[i] = (byte) (i - 'a' + 26);
	      }
	    
	    for (i = '9'; i >= '0'; i--)
	      {
	    	  decodeTable[i] = (byte) (i - '0' + 52);
	      }
	    
	    decodeTable['-'] = 62;
	    decodeTable['_'] = 63;
	  }
	
	static private byte[] encodeTable = new byte[64];
	static
	  {
		  int i, a;
		  
		  for (i = 0; i <= 25; i++)
		      encodeTable[i] = (byte) (i + 'A');
		    
		    for (a = 0, i = 26; i <= 51; i++, a++)
		      encodeTable[i] = (byte) (a + 'a');
		    
		    for (a = 0, i = 52; i <= 61; i++, a++)
		      encodeTable[i] = (byte) (a + '0');
		    
		    encodeTable[62] = '-';
		    encodeTable[63] = '_';
	  }
	
	public static byte[] decodeBase64(String data) {
	    byte buff[] = data.getBytes();
	    
	    if (buff.length == 0)
	      return new byte[0];
	    
	    int i, b, ptr = 0;
	    // Rounds up to whole groups of four characters, each giving at most three bytes; 6
	    // characters give 2 quads and a 6-byte work buffer.
	    int quads = (buff.length + 3) / 4;
	    byte sa[] = new byte[quads * 3];
	    byte dt;
	    
	    for (i = 0; i < quads; i++)
	      {
	    	  b = i << 2; dt = decodeTable[buff[b]];
	    	  // The first character fills the top 6 bits of the output byte; the second supplies
	    	  // its low 2 bits and the next byte's top 4 bits.
	    	  sa[ptr] = (byte) (dt <<= 2); dt = decodeTable[buff[++b]];
	    	  sa[ptr++] |= (byte) (dt >> 4); sa[ptr] = (byte) (dt << 4);
	    	  
	        // Unpadded input may stop after 2 or 3 characters of a quad; the else branches still
	        // advance ptr so it moves by three per quad.
	        if (buff.length > ++b)
	        {
	        	dt = decodeTable[buff[b]];
	        	sa[ptr++] |= (byte) ((dt >> 2) & 0x0F); sa[ptr] = (byte) (dt << 6);
	        	
	        	if (buff.length > ++b) {
	        		dt = decodeTable[buff[b]];
	        		sa[ptr++] |= dt;
	        	} else ptr++;
	        }
	        else ptr+=2;
	      }
	    
	    // Each character carries 6 bits, so the byte count is the length minus a quarter of it
	    // rounded up: 6 characters give 6 - 2 = 4 bytes.
	    byte da[] = new byte[buff.length - (buff.length + 3) / 4];
	    System.arraycopy(sa, 0, da, 0, da.length);
	    
	    return da;
	}
	
	public static String encodeBase64(byte[] data) {
	    int reminder, byteNum, p = 0;
	    final int quantum = 3, oct = 8, hex = 16;
	    // reminder is the bit count left after whole 3-byte groups, 0, 8 or 16, meaning 0, 1 or 2
	    // trailing bytes; output length is ceil(4n/3), so 2 bytes give 3 characters.
	    if ((reminder = (data.length << 3) % (quantum * oct)) > 0) byteNum = 1; else byteNum = 0;
	    byte buff[] = new byte[(((data.length << 2) + (quantum - 1)) / quantum)];
	    for (int i = 0; i < (((data.length << 3) / (quantum * oct)) << 2); i += 4, p += quantum)
	      {
	        byte a, b, cc;
	        a = (byte) (data[p] & 0x03);
	        b = (byte) (data[p + 1] & 0x0F);
	        cc = (byte) (data[p + 2] & 0x3F);
	        
	        // Java sign-extends negative bytes on >>, so for a set top bit the extended bits are
	        // XORed away and the result cast to byte: 0x80 >> 2 is -32, then XOR 0xC0 and the cast
	        // give 32.
	        if ((data[p + 0] & 0x80) == 0)
	          {
	        	  buff[i + 0] = encodeTable[((data[p + 0] >> 2))];
	          }
	        else
	        {
	        	buff[i + 0] = encodeTable[(byte) ((data[p + 0] >> 2) ^ (0x03 << 6))];
	          }
	        
	        if ((data[p + 1] & 0x80) == 0)
	        buff[i + 1] = encodeTable[((data[p + 1] >> 4)) | (a << 4)];
	        else
	          buff[i + 1] = encodeTable[(byte) ((data[p + 1] >> 4) ^ (0x0F << 4)) | (a << 4)];
	        
	        if ((data[p + 2] & 0x80) == 0)
	          buff[i + 2] = encodeTable[(data[p + 2] >> 6) | (b << 2)];
	        else
	          buff[i + 2] = encodeTable[(byte) ((data[p + 2] >> 6) ^ (0x3F << 2)) | (b << 2)];
	        
	        buff[i + 3] = encodeTable[cc];
	      }
	      
	      // Trailing bytes fill the last 2 or 3 positions; the final byte's low bits are shifted
	      // to the top of its last 6-bit group, zeros below.
	      switch (reminder)
	      {
	        case oct:
	          if ((data[data.length - 1] & 0x80) == 0)
	            buff[buff.length - (byteNum + 1)] = encodeTable[(data[data.length - 1] >> 2)];
	          else
	            buff[buff.length - (byteNum + 1)] = encodeTable[(byte)((data[data.length - 1] >> 2) ^ (0x03 << 6))];
	          buff[buff.length - byteNum] = encodeTable[(byte) ((data[data.length - 1] << 4)&0x30)];
	        break;
	        
	        case hex:
	          byte a, b;
	          a = (byte) ((data[data.length - 2] << 4)&0x30);
	          b = (byte) (data[data.length - 1]);
	          if ((data[data.length - 2] & 0x80) == 0)
	            buff[buff.length - (byteNum + 2)] = encodeTable[(data[data.length - 2] >> 2)];
	          else
	            buff[buff.length - (byteNum + 2)] = encodeTable[(byte) ((data[data.length - 2] >> 2) ^ (0x03 << 6))];
	          if ((data[data.length - 1] & 0x80) == 0)
	            buff[buff.length - (byteNum + 1)] = encodeTable[(data[data.length - 1] >> 4) | a];
	          else
	            buff[buff.length - (byteNum + 1)] = encodeTable[(byte) ((data[data.length - 1] >> 4) ^ (0x0F << 4)) | a];
	          buff[buff.length - byteNum] = encodeTable[(byte) ((b << 2)&0x3C)];
	        break;
	      }
	      
	      return new String(buff);
	}
	
}
