/*
 * Converts bytes to and from Base64 text with the standard alphabet and '=' padding. encode packs
 * each three bytes into a 24-bit number and emits four 6-bit alphabet indices, padding a short
 * tail; decode reads four characters at a time through decodeChar and stops at the first pad.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class Base64Codec
{

    static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] binaryData)
    {
        StringBuffer oDataBytes = new StringBuffer(binaryData.length * 3 / 2);

        // For an empty array this is -3, so no group runs and the result is empty.
        int iEnd = binaryData.length - 3;
        int i = 0;

        while (i <= iEnd)
        {
            // Example: bytes 77, 97, 110 give 0x4D616E, whose 6-bit parts 19, 22, 5, 46 encode as
            // TWFu.
            int data = ((binaryData[i++] & 0xff) << 16)
                    | ((binaryData[i++] & 0xff) << 8)
                    | (binaryData[i++] & 0xff);

            oDataBytes.append(ALPHABET[(data >> 18) & 0x3f]);
            oDataBytes.append(ALPHABET[(data >> 12) & 0x3f]);
            oDataBytes.append(ALPHABET[(data >> 6) & 0x3f]);
            oDataBytes.append(ALPHABET[data & 0x3f]);
        }

        // remaining bytes after the last full group of three
        switch (binaryData.length - i)
        {
        case 1:
        {
        	// A single byte gives two characters plus two pads: 77 yields indices 19 and 16, so
        	// TQ==.
        	int data = ((binaryData[i++] & 0xff) << 16);
            oDataBytes.append(ALPHABET[(data >> 18) & 0x3f]);
            oDataBytes.append(ALPHABET[(data >> 12) & 0x3f]);
            oDataBytes.append("==");
            break;
        }
        case 2:
        {
            int data = ((binaryData[i++] & 0xff) << 16) |
                ((binaryData[i++] & 0xff) << 8);

            oDataBytes.append(ALPHABET[(data >> 18) & 0x3f]);
            oDataBytes.append(ALPHABET[(data >> 12) & 0x3f]);
            oDataBytes.append(ALPHABET[(data >> 6) & 0x3f]);
            oDataBytes.append("=");
            break;
        }
        
        default:
        	break;
        }

        return oDataBytes.toString();
    }
    
    /**
     * Maps letters to 0-25 and 26-51, digits to 52-61, and '=' to 0 so padded groups still sum;
     * any other character throws.
     */
    static int decodeChar(char b64)
    {
        if (b64 >= 'A' && b64 <= 'Z')
        {
            return b64 - 'A';
        }
        else if (b64 >= 'a' && b64 <= 'z')
        {
            return b64 - 'a' + 26;
        }
        else if (b64 >= '0' && b64 <= '9')
        {
            return b64 - '0' + 26 + 26;
        }
        else
        {
            switch (b64)
            {
            case '+':
                return 62;
                
            case '/':
                return 63;
                
            case '=':
                return 0;
            default:
            	break;
            }
        }
        
        throw new RuntimeException("unexpected code: " + b64);
    }
    
    public static byte[] decode(String encoded)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int i = 0;
        int len = encoded.length();

        for (;;)
        {
            // Only characters at or below space that come before a group are skipped; whitespace
            // inside a group makes decodeChar throw, and a group shorter than four characters
            // makes charAt throw.
            while (i < len && encoded.charAt(i) <= ' ')
            {
                i++;
            }
            
            if (i == len)
            {
                break;
            }

            int tri = (decodeChar(encoded.charAt(i)) << 18)
                    + (decodeChar(encoded.charAt(i + 1)) << 12)
                    + (decodeChar(encoded.charAt(i + 2)) << 6)
                    + decodeChar(encoded.charAt(i + 3));

            baos.write((tri >> 16) & 255);
            
            // A pad in the third place means one byte and a pad in the fourth means two; decoding
            // stops there, so any text after the padding is ignored.
            if (encoded.charAt(i + 2) == '=')
            {
                break;
            }

            baos.write((tri >> 8) & 255);
            
            if (encoded.charAt(i + 3) == '=')
            {
                break;
            }

            baos.write(tri & 255);
            i += 4;
        }

        return baos.toByteArray();
    }

}
