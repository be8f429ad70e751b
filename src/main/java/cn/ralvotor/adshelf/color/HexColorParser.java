package cn.ralvotor.adshelf.color;

public final class HexColorParser
{
    /**
     * Expects "0x", then two alpha digits, then RGB digits. For example, "0xFF336699" gives (0xFF
     * << 24) | 0x336699. Input without "0x" returns 0.
     */
    public static int parseHexColor( String hexColor )
    {
        String lowercase = hexColor.toLowerCase();
        int position = lowercase.indexOf( "0x" );
        
        int retColor = 0;
        
        if ( position != -1 )
        {
            String colorStr = hexColor.substring( position + 2 );
            String around = colorStr.substring( 0, 2 );
            String center = colorStr.substring( 2 );
            
            // Alpha is parsed and shifted separately because parseInt rejects eight-digit values
            // above 0x7FFFFFFF.
            int aroundValue = Integer.parseInt( around, 16 ) << 24;
            int centerValue = Integer.parseInt( center, 16 );
            
            retColor = aroundValue | centerValue;
        }
        
        return retColor;
    }
}
