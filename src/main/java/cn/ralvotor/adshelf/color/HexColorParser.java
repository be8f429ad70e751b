/*
 * Converts a string like "0xAARRGGBB" into a packed ARGB int: the two hex digits after the first
 * "0x" go into the top byte and the rest fill the low 24 bits.
 */
package cn.ralvotor.adshelf.color;

public final class HexColorParser
{
    public static int parseHexColor( String hexColor )
    {
        String lowercase = hexColor.toLowerCase();
        int position = lowercase.indexOf( "0x" );
        
        int retColor = 0;
        
        // With no "0x" (in either case) the result stays 0; e.g. "0xFF336699" gives 0xFF000000 |
        // 0x336699.
        if ( position != -1 )
        {
            String colorStr = hexColor.substring( position + 2 );
            String alpha = colorStr.substring( 0, 2 );
            String rgb = colorStr.substring( 2 );
            
            int alphaValue = Integer.parseInt( alpha, 16 ) << 24;
            int rgbValue = Integer.parseInt( rgb, 16 );
            
            retColor = alphaValue | rgbValue;
        }
        
        return retColor;
    }
}
