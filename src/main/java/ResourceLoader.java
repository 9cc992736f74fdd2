import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 *  Loads the images and data files packed at the root of the jar.
 */
public final class ResourceLoader
{
    /**
     * Returns the image of resource "/" + name, or null if it cannot be read
     */
    public final Image loadImage( String name )
    {
        try
        {
            return Image.createImage( "/" + name );
        }
        catch ( Exception e )
        {
            return null;
        }
    }



    /**
     * Returns the bytes of resource "/" + name, or null if it cannot be read
     */
    public final byte[] loadBytes( String name )
    {
        try
        {
            InputStream in = getClass().getResourceAsStream( "/" + name );
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[ 512 ];
            int bytesRead;
            while ( ( bytesRead = in.read( buf ) ) != -1 )
            {
                baos.write( buf, 0, bytesRead );
            }
            in.close();
            return baos.toByteArray();
        }
        catch ( Exception e )
        {
            return null;
        }
    }
}
