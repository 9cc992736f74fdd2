import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 *  Frame animations read from a .lqa file.
 */
public final class SpriteAnimation
{
    /** Frame size in pixels */
    private int frameWidth;
    private int frameHeight;

    /** Milliseconds each frame is shown */
    private int frameTime;

    /** Frame count of each animation */
    private byte[] frameCounts;

    /** Frames image: one row per animation, one column per frame */
    private Image framesImage;



    /**
     * Constructor. Reads the animations from a byte array.
     * 
     * @param data byte[] with the .lqa file.
     */
    public SpriteAnimation( byte[] data )
    {
        // Big-endian layout: frame width and height (unsigned bytes), the frame time in
        // milliseconds (unsigned short), the animation count and each animation's frame count
        // (unsigned bytes). All remaining bytes are the frames image.
        try
        {
            DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
            frameWidth = dis.readUnsignedByte();
            frameHeight = dis.readUnsignedByte();
            frameTime = dis.readUnsignedShort();
            frameCounts = new byte[ dis.readUnsignedByte() ];
            dis.readFully( frameCounts );

            int header = 5 + frameCounts.length;
            framesImage = Image.createImage( data, header, data.length - header );
            dis.close();
        }
        catch ( Exception e ) {}
    }



    /**
     * Draws the frame of an animation that the elapsed time reaches, centred on x, y. The last
     * frame holds once the animation has played, and a negative time draws the first.
     */
    public final void draw( Graphics g, int animation, long elapsedMillis, int x, int y, boolean mirrored )
    {
        long frame = elapsedMillis / frameTime;
        if ( frame < 0 )
            frame = 0;
        if ( frame >= frameCounts[ animation ] )
            frame = frameCounts[ animation ] - 1;

        g.drawRegion( framesImage, ( int ) frame * frameWidth, animation * frameHeight, frameWidth, frameHeight,
                      mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER );
    }
}
