/*
 * Draws an LED message board as a grid of square dots from an int intensity buffer indexed by row
 * then column, where entries above 127 show as lit. Producers call one of the draw methods. These
 * install or fill the buffer, queue this Runnable on the Swing event thread to repaint at once,
 * and forward the frame to any registered DrawListeners. resizeBoard works out the on-screen size
 * from the board size, the dot geometry and the character and line gaps that setType picks from
 * the operating environment, and it allocates a new buffer each time. paintIcon paints either
 * through LowLevelGraphics or dot by dot, then overlays the module grid, failed-pixel markers and
 * jumpered regions.
 */
package com.seltanex.gui;

import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.DrawListener;
import com.seltanex.util.ObjectNotifiable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class BufferJPanel extends JComponent implements BoardDisplayPanel,Icon,Runnable{
    private static final long serialVersionUID = 1L;


    /**
     * Red, green and blue of lit dots, each 0 to 255; foreground is rebuilt whenever these change,
     * and paintIcon scales them by intensity.
     */
    protected int[] rgb  = new int[3];

    /**
     * Volatile because draw replaces it on the producer's thread while the event thread paints it;
     * the first index is the row, the second the column.
     */
    protected volatile int buffer[][];
    
    protected int boardWidth, boardHeight;
    protected int screenWidth, screenHeight;
    /**
     * Module size in dots; these stay -1 until setModuleDimensions is called, and no module grid
     * is drawn while the width is -1.
     */
    protected int moduleWidth = -1, moduleHeight = -1;

    /**
     * Created on the first addListener; every access is synchronized on this panel.
     */
    protected ArrayList<DrawListener> listeners = null;
    protected ArrayList<ObjectNotifiable> clickListeners = null;

    protected Color foreground; // component foreground
    
    private JComponent nest = null;
    
    protected volatile PixelFailureReportPacket.Report[] pixelFailureReports = null;
    protected volatile PixelFailureReportPacket.Rectangle[] jumperedOutRegions = null;
    protected boolean alwaysDrawModuleGrid = false;
    
    /** Color of module grid when modules are jumpered in Edit I/O page. */
    protected static final Color JUMPERED_MODULE_COLOR = new Color(221,102,0);
    
    /**
     * Dot geometry in screen pixels: pixelSize is the side of a dot, pixelPadding the gap before
     * it, and pixelOffset the pitch from one dot to the next, so the defaults give a 2-pixel dot
     * every 4 pixels. intensity scales the LED colour and is never below 30 once set through
     * setDisplayIntensity.
     */
    protected int pixelSize = 2,pixelPadding = 1,pixelOffset = 4,intensity = 255;

    protected String type = "fullmatrix";

    Dimension knownSize;
    
    Dimension dim = new Dimension();

    /**
     * Extra blank dots inserted after every 7 rows and every 5 columns, chosen by setType.
     */
    protected int interLineSpacing = 0;
    protected int interCharacterSpacing = 0;

    /**
     * Text cell size in dots for the size calculation; paintIcon uses the same 7 and 5 as
     * literals, so both must change together.
     */
    protected final int lineHeight = 7;
    protected final int charWidth = 5;
    
    /**
     * buf is not checked against w and h; painting and clearBoard clamp to the smaller of the two
     * sizes.
     */
    public BufferJPanel(int w, int h,int[][] buf)
    {
        resizeBoard(w,h);
        // the given buffer replaces the one allocated by resizeBoard
        buffer = buf;
        rgb[0] = 255;
        rgb[1] = 204;
        rgb[2] = 0;
        foreground = new Color(rgb[0],rgb[1],rgb[2]);
    }


    /**
     * left and right are the blank pixels on each side of a dot, so a suggested size of 3 with 1
     * and 1 gives a pitch of 5.
     */
    public BufferJPanel(int w, int h, int suggestedPixelSize, int left, int right)
    {
        pixelSize = suggestedPixelSize;
        pixelPadding = left;
        pixelOffset = suggestedPixelSize + (left+right);
        resizeBoard(w,h);
        rgb[0] = 255;
        rgb[1] = 204;
        rgb[2] = 0;
        foreground = new Color(rgb[0],rgb[1],rgb[2]);
    }


    public BufferJPanel(int w, int h) {
        resizeBoard(w,h);
        rgb[0] = 255;
        rgb[1] = 0;
        rgb[2] = 0;
        foreground = new Color(rgb[0],rgb[1],rgb[2]);
    }


    public void resizeBoard(int w,int h)
    {
        // Recovers the right margin from the stored pitch: with the defaults, 4 - (2 + 1) = 1, so
        // the geometry is kept unchanged.
        resizeBoard(w,h,pixelSize,pixelPadding,pixelOffset - (pixelSize+pixelPadding));
    }


    public void resizeBoard(int w,int h,int suggestedPixelSize, int left, int right)
    {
        // A new zeroed buffer replaces the old one, so any resize, including one from setBorder or
        // setType, blanks the image until the next draw.
        buffer = new int[h][w];
        Border b = getBorder();
        Insets in = NULL_INSETS;
        if(b!=null) in=b.getBorderInsets(this);

        boardWidth  = w;
        boardHeight = h;
        
        pixelSize = suggestedPixelSize;
        pixelPadding = left;
        pixelOffset = suggestedPixelSize + (left+right);
        
        // An extra gap of interCharacterSpacing columns goes between each 5-column cell. For
        // example, w=48 with spacing 1 gives 10 cells (the last partial), 9 gaps and 57 columns, so
        // 57*4+2 = 230.
        // The max keeps boards narrower than one cell from producing a negative gap.
        screenWidth = ((w + Math.max(0, interCharacterSpacing * ((w - 1) / charWidth))) * pixelOffset) + 2;
        screenHeight = ((h + Math.max(0, interLineSpacing * ((h - 1) / lineHeight))) * pixelOffset) + 2;

        Dimension d = new Dimension(in.left+screenWidth+in.right,in.top+screenHeight+in.bottom);
        setPreferredSize(d);
        resizedScreen();
        invalidate();
    }
    
    private static final Insets NULL_INSETS = new Insets(0,0,0,0);
    
    Dimension oldMinimumSize;
    Dimension oldPreferredSize;
    
    /** {@inheritDoc} */
    @Override public void setBorder(Border b)
    {
        // Re-runs sizing so the preferred size includes the new insets, which also replaces the
        // buffer.
        super.setBorder(b);
        resizeBoard(boardWidth,boardHeight);
    }

    
    /** {@inheritDoc} */
    @Override public int getDrawTime() {
        // One unit per 1024 dots: a 48 by 27 board has 1296 dots and gives 1.
        return ((boardWidth*boardHeight)>>10);
    }
    
    /** {@inheritDoc} */
    @Override public boolean isOpaque(){
        return true;
    }
    
    /** {@inheritDoc} */
    @Override public int getIconWidth(){
        return screenWidth;
    }
    
    /** {@inheritDoc} */
    @Override public int getIconHeight(){
        return screenHeight;
    }

    /** {@inheritDoc} */
    @Override public int boardWidth(){
        return boardWidth;
    }
    
    /** {@inheritDoc} */
    @Override public int boardHeight(){
        return boardHeight;
    }
    
    /** {@inheritDoc} */
    @Override public void setLedColor(int r,int g,int b) {
        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = b;
        foreground = new Color(rgb[0],rgb[1],rgb[2]);
    }
    
    public int[][] getBuffer()
    {
        return buffer;
    }
    
    /**
     * Minimum, preferred and maximum are all set to the board size plus insets, so layouts that
     * honour them keep the panel at exactly that size.
     */
    protected void resizedScreen() {
        Border border = getBorder();
        Dimension d;
        if(border!=null) {
            Insets i = border.getBorderInsets(this);
            d = new Dimension(screenWidth+i.left+i.right,screenHeight+i.top+i.bottom);
        } else d = new Dimension(screenWidth,screenHeight);
        setMinimumSize(d);
        setPreferredSize(d);
        setMaximumSize(d);
    }

    /** {@inheritDoc} */
    @Override public void run(){paintImmediately(0,0,getWidth(),getHeight());}
    
    /** {@inheritDoc} */
    @Override public void draw(int[][] buf, int intensity)
    {
        // Keeps a reference to the caller's array. The repaint is queued before listeners are
        // called, and they are called under the same lock as add and remove.
        buffer = buf;
        SwingUtilities.invokeLater(this);
        synchronized(this) {
            if(listeners!=null){
                DisplayFrame f = new DisplayFrame(buf);
                int count = listeners.size();
                for(int i=0;i<count;i++) listeners.get(i).draw(f);
            }
        }
    }

    @Override public void draw(DisplayFrame frame, int intensity){
        // Unlike the array overload, this fills the existing buffer in place, locking on the array
        // object while it writes.
        synchronized(buffer) {
            frame.toIntensityArray(buffer);
        }
        SwingUtilities.invokeLater(this);
        synchronized(this) {
            if(listeners!=null){
                int count = listeners.size();
                for(int i=0;i<count;i++) listeners.get(i).draw(frame);
            }
        }
        // Set only after every listener has received the frame.
        frame.cacheValid = true;
    }

    /**
     * Zeros the buffer in place and queues a repaint; a null buffer still gets the repaint.
     */
    public void clearBoard() {
        if(buffer!=null) {
            // This clamps to the smaller of the board and buffer sizes, as painting does.
            for(int i=0;i<min(boardHeight,buffer.length);i++) for(int j=0;j<min(boardWidth,buffer[i].length);j++) buffer[i][j] = 0;
        }
        SwingUtilities.invokeLater(this);
    }
    
    /**
     * Reports are drawn as red-outlined black dots over the image, and a non-empty array also
     * enables the module grid.
     */
    public void setFailedPixels(PixelFailureReportPacket.Report[] reports) {
        pixelFailureReports = reports;
        repaint();
    }
    
    public void setJumperedRegions(PixelFailureReportPacket.Rectangle[] jumpered_regions) {
        jumperedOutRegions = jumpered_regions;
        repaint();
    }
    
    /**
     * Does not repaint, so the new grid size shows on the next paint.
     */
    public void setModuleDimensions(int mw, int mh) {
        moduleWidth = mw;
        moduleHeight = mh;
    }
    
    public void setAlwaysDrawModuleGrid(boolean always) {
        alwaysDrawModuleGrid = always;
    }
    
    public void setNest(JComponent n) {
        nest = n;
    }
    
    /** {@inheritDoc} */
    @Override public void selectPanel(boolean select) {

        // The select flag is ignored; only the component given to setNest is repainted, and
        // nothing happens if none was set.
        if(nest!=null) nest.repaint();
    }


    private static final int min(int a,int b) {
        return (a<b) ? a : b;
    }

    /** {@inheritDoc} */
    @Override public void paintIcon(Component c, Graphics g, int x, int y) {
    
        if(g instanceof LowLevelGraphics){
            if(buffer==null){
                g.setColor(Color.BLACK);
                g.fillRect(x,y,screenWidth,screenHeight);
                return;
            }
            // Each component is intensity * component / 255, capped at 255, so at intensity 128 a
            // component of 204 becomes 102.
            g.setColor(new Color(min((intensity*rgb[0])/255, 255), min((intensity*rgb[1])/255, 255), min((intensity*rgb[2])/255, 255)));
            ((LowLevelGraphics)g).drawMonochromePixelImage(x,y,buffer,boardWidth,boardHeight,pixelSize,pixelOffset,pixelPadding);
        }else{
            g.setPaintMode();
            g.setColor(Color.BLACK);
            g.fillRect(x,y,screenWidth,screenHeight);
            if(buffer==null) return;
            int i,j,v_offset,h_offset;
    
            v_offset = 0;
            h_offset = 0;
            
            // This path adds 30 to intensity before scaling: at intensity 30 a component of 204
            // becomes 60 * 204 / 255 = 48, and at 255 the result is capped at 255.
            g.setColor(new Color(min(((intensity+30)*rgb[0])/255, 255), min(((intensity+30)*rgb[1])/255, 255), min(((intensity+30)*rgb[2])/255, 255)));
            
            // Both loops stop at the smaller of the board size and the buffer size, so a
            // mismatched buffer paints only the overlap.
            for(i=0;i<min(boardHeight,buffer.length);i++){
                int[] b = buffer[i];
                h_offset = 0;
                // v_offset grows by pixelOffset * interLineSpacing at each 7-row boundary: with
                // pitch 4 and spacing 3, row 7 is drawn at y + 7*4 + 1 + 12 = y + 41.
                if(i > 0 && i % 7 == 0){ // line break
                    v_offset = v_offset + pixelOffset*interLineSpacing;
                }
                
                for(j=0;j<min(boardWidth,b.length);j++){
                    // h_offset is reset for each row and grows the same way at each 5-column
                    // boundary.
                    if(j > 0 && j % 5 == 0){
                        h_offset = h_offset + pixelOffset*interCharacterSpacing;
                    }
                    if(b[j]>127) g.fillRect(x + j*pixelOffset + pixelPadding + h_offset, y + i*pixelOffset + pixelPadding + v_offset, pixelSize, pixelSize);
                }
            }
        }
        
        // The grid needs a known module width plus a non-empty report array, a non-empty region
        // array, or the always flag.
        if((pixelFailureReports != null || jumperedOutRegions != null || alwaysDrawModuleGrid)
                && ((pixelFailureReports != null && pixelFailureReports.length > 0) || alwaysDrawModuleGrid || (jumperedOutRegions != null && jumperedOutRegions.length > 0))
                && moduleWidth != -1) {
            g.setColor(Color.DARK_GRAY);
            
            // moduleHeight divides here, so it must be non-zero. Only the count - 1 interior lines
            // are drawn: a 27-row board with 9-row modules gets lines after rows 9 and 18.
            int count = boardHeight / moduleHeight;
            for(int i = 1; i < count; i++) {
                g.drawLine(0, y-(pixelPadding/2) + i * moduleHeight * pixelOffset, screenWidth + pixelPadding, y-(pixelPadding/2) + i * moduleHeight * pixelOffset);
            }

            count = boardWidth / moduleWidth;
            for(int i = 1; i < count; i++) {
                g.drawLine(x-pixelPadding + i * moduleWidth * pixelOffset + pixelSize / 2, 0,
                        x-pixelPadding + i * moduleWidth * pixelOffset + pixelSize / 2, screenHeight + pixelPadding);
            }
        }
        
        // Markers are drawn after the grid so they sit on top; each covers the reported dot with
        // black and then outlines it in red.
        if(pixelFailureReports != null) {
            for(PixelFailureReportPacket.Report report : pixelFailureReports) {
                g.setColor(Color.BLACK);
                g.fillRect(x + report.x * pixelOffset + pixelPadding, y + report.y * pixelOffset + pixelPadding,
                        pixelSize, pixelSize);
                g.setColor(Color.RED);
                g.drawRect(x + report.x * pixelOffset + pixelPadding, y + report.y * pixelOffset + pixelPadding, 
                        pixelSize, pixelSize);
            }
        }
        
        if(jumperedOutRegions != null) {
            for(PixelFailureReportPacket.Rectangle r : jumperedOutRegions) {
                g.setColor(Color.DARK_GRAY);
                // Each region is r.width by r.height dot pitches less one padding, filled dark
                // gray and then outlined in the jumpered colour.
                g.fillRect(x + r.x * pixelOffset + pixelPadding, y + r.y * pixelOffset + pixelPadding, 
                        r.width * pixelOffset - pixelPadding, r.height * pixelOffset - pixelPadding);
                g.setColor(JUMPERED_MODULE_COLOR);
                g.drawRect(x + r.x * pixelOffset + pixelPadding, y + r.y * pixelOffset + pixelPadding, 
                        r.width * pixelOffset - pixelPadding, r.height * pixelOffset - pixelPadding);
            }
        }
    }

    public void setDisplayIntensity(int i) {
        // Values below 30 are raised to 30.
        intensity = Math.max(30, i);
    }

    /**
     * Paints inside the border insets; paintIcon does not use its component argument, so null is
     * passed.
     */
    @Override public void paintComponent(Graphics g) {
        Border border = getBorder();
        if (border!=null){
            Insets i=border.getBorderInsets(this);
            paintIcon(null,g,i.left,i.top);
        } else
            paintIcon(null,g,0,0);
    }

    /**
     * Synchronized on this, the same lock the draw methods hold while they call listeners.
     */
    public synchronized void addListener(DrawListener l) {
        if(listeners==null) listeners = new ArrayList<DrawListener>();
        listeners.add(l);
    }

    public synchronized void removeListener(DrawListener l) {
        if(listeners!=null) listeners.remove(l);
    }

    /**
     * Prints to standard output. When pix has any rows it reads a fixed 27 by 48 area, so smaller
     * arrays throw. Any value above 0 prints an asterisk, while painting needs a value above 127.
     */
    public static void printImage(int[][] pix){
        int height = pix.length;
        if ( height > 0 )
        {
            for(int i=0; i<27; i++)
            {
                for(int j=0; j< 48; j++)
                {
                    if( pix[i][j] > 0)
                    {
                        System.out.print("*");
                    }
                    else
                    {
                        System.out.print(" ");
                    }
                }
                System.out.println("|");
            }
            System.out.println("------------------------------------------------");
        }
    }

    /**
     * For charcell boards, character cells that touch (the first starts at x 0 and its width
     * equals the second's x) get one blank column between characters, otherwise none. Rows that
     * touch the same way get three blank rows, otherwise none, and three when fewer than two rows
     * exist. With no cells at all, the gaps are 3 rows and 2 columns. linematrix sets only the row
     * gap and keeps the column gap, and any other type clears both. The final resizeBoard applies
     * the gaps and allocates a new buffer.
     */
    public void setType(OperatingEnvironment env){
        String type = env.getMessageBoardType();
        
        if("charcell".equals(type)){
            Rectangle[][] r = env.getCharacterCells();
            if(r != null && r.length > 0){
    
                if(r[0] != null && r[0].length > 1){
                    if(r[0][0].x == 0 && r[0][0].width == r[0][1].x){
                        interCharacterSpacing = 1;
                    }else{
                        interCharacterSpacing = 0;
                    }
                }
    
                if(r.length > 1 && r[0] != null && r[0].length > 0 && r[0][0] != null && r[1] != null && r[1].length > 0 && r[1][0] != null){
                    if(r[0][0].y == 0 && r[0][0].height == r[1][0].y){
                        interLineSpacing = 3;
                    }else{
                        interLineSpacing = 0;
                    }
                }else{
                    interLineSpacing = 3;
                }
            }else{
                interLineSpacing = 3;
                interCharacterSpacing = 2;
            }
            
        }else if("linematrix".equals(type)){
            interLineSpacing = 3;
        }else{
            interLineSpacing = 0;
            interCharacterSpacing = 0;
        }
        resizeBoard(this.boardWidth, this.boardHeight);
    }
}
