import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The panel engine: the panels on screen, their children, events, timers, the string table and
 * the fonts. A screen is built from its layout in a resource, a text child draws its text wrapped
 * to its width.
 */
public class Panel
{
    /** Colour the screen is cleared with before the panels paint */
    public static int backColor;

    /** The panels on screen, bottom to top */
    public static Vector stack = new Vector();

    // Font sheets and their cell parameters: index 0 is the small font, 1 the large one
    private static String[] fontSheets = new String[2];
    private static int[] fontCellWidths = new int[2];
    private static int[] fontCellHeights = new int[2];
    private static int[] fontSpacings = new int[2];
    private static byte[][] fontWidths = new byte[2][];
    private static Vector[] fonts = { new Vector(), new Vector() };

    public Panel owner;
    public Vector children = new Vector();
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * 0x0001: an item that takes the focus; 0x0002: text centred; 0x0010: large font;
     * 0x1000: not painted; 0x2000: the child that has the focus
     */
    public int flags;
    public int focusIndex;
    public int color;
    public String text;

    /** String table entries by id, for a panel loaded as a string table */
    private Hashtable strings;

    public Panel ()
    {
    }

    /**
     * Loads a string table: the lines "id text" of the resource's section of that name
     */
    public Panel (String resource, String table)
    {
        strings = new Hashtable();
        Vector lines = readSection(resource, table);

        for (int i = 0; i < lines.size(); ++i)
        {
            String line = (String)lines.elementAt(i);
            int space = line.indexOf(' ');
            strings.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1));
        }
    }

    /**
     * Builds a full screen from its layout: one child a line, "id x y w h flags colour stringId",
     * the colour in hex and string 0 for no text
     */
    public Panel (Panel owner, String resource, String screen, boolean modal)
    {
        initPanel(owner, 0, 0, 0, 132, 176, 0);
        Vector lines = readSection(resource, screen);

        for (int i = 0; i < lines.size(); ++i)
        {
            String line = (String)lines.elementAt(i) + " ";
            int[] values = new int[8];

            for (int n = 0, start = 0, end; n < 8; ++n, start = end + 1)
            {
                end = line.indexOf(' ', start);
                values[n] = Integer.parseInt(line.substring(start, end), (6 == n) ? 16 : 10);
            }

            new Panel(this, values[0], values[1], values[2], values[3], values[4], values[5], values[6],
                      0xFF00FF, (0 == values[7]) ? null : Rocky.stringTable.lookup(values[7]));
        }
    }

    /** A text child of owner */
    public Panel (Panel owner, int id, int x, int y, int w, int h, int flags, int colour, int back, String text)
    {
        initPanel(owner, id, x, y, w, h, flags);
        this.color = colour;
        this.text = text;
    }

    public final void initPanel (Panel owner, int id, int x, int y, int w, int h, int flags)
    {
        this.owner = owner;
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.flags = flags;

        if (null != owner)
        {
            owner.children.addElement(this);
        }
    }

    /** Returns the bytes of a resource on the class path, or null */
    public static byte[] readResource (String name)
    {
        try
        {
            InputStream is = Panel.class.getResourceAsStream(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            for (int n; -1 != (n = is.read(buffer)); )
            {
                data.write(buffer, 0, n);
            }
            is.close();

            return data.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The lines of a resource's section: from the line "@name" to the next line starting with '@' */
    private static Vector readSection (String resource, String name)
    {
        Vector lines = new Vector();
        String data = new String(readResource(resource));
        boolean inside = false;

        for (int start = 0, end; start < data.length(); start = end + 1)
        {
            end = data.indexOf('\n', start);
            if (-1 == end)
            {
                end = data.length();
            }

            String line = data.substring(start, end);
            if (line.startsWith("@"))
            {
                inside = line.equals("@" + name);
            }
            else if (inside && (0 != line.length()) && !line.startsWith("#"))
            {
                lines.addElement(line);
            }
        }

        return lines;
    }

    public final String lookup (int id)
    {
        return (String)strings.get(new Integer(id));
    }

    public static void initFonts (String smallSheet, int smallWidth, int smallHeight, int smallSpacing, byte[] smallWidths,
                                  String largeSheet, int largeWidth, int largeHeight, int largeSpacing, byte[] largeWidths)
    {
        fontSheets[0] = smallSheet;
        fontCellWidths[0] = smallWidth;
        fontCellHeights[0] = smallHeight;
        fontSpacings[0] = smallSpacing;
        fontWidths[0] = smallWidths;

        fontSheets[1] = largeSheet;
        fontCellWidths[1] = largeWidth;
        fontCellHeights[1] = largeHeight;
        fontSpacings[1] = largeSpacing;
        fontWidths[1] = largeWidths;
    }

    /** The font in that colour, loaded on first use and kept */
    public static BitmapFont getFont (int colour, boolean large)
    {
        int size = large ? 1 : 0;
        BitmapFont font;

        for (int i = 0; i < fonts[size].size(); ++i)
        {
            if ((font = (BitmapFont)fonts[size].elementAt(i)).matchesId(colour))
            {
                return font;
            }
        }

        font = new BitmapFont(fontSheets[size], fontCellWidths[size], fontCellHeights[size],
                              fontSpacings[size], fontWidths[size], colour);
        fonts[size].addElement(font);
        return font;
    }

    /** Breaks text into lines at '\n' and at the last space before a line would pass width */
    static Vector wrap (BitmapFont font, String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        int lastSpace = -1;

        for (int i = 0; i <= text.length(); ++i)
        {
            char c = (i < text.length()) ? text.charAt(i) : '\n';

            if ('\n' == c)
            {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }

            if (' ' == c)
            {
                lastSpace = i;
            }

            lineWidth += font.charAdvance(c);
            if ((lineWidth > width) && (-1 != lastSpace))
            {
                lines.addElement(text.substring(start, lastSpace));
                start = lastSpace + 1;
                i = lastSpace;
                lineWidth = 0;
                lastSpace = -1;
            }
        }

        return lines;
    }

    public static Panel getTop ()
    {
        return stack.isEmpty() ? null : (Panel)stack.lastElement();
    }

    /** Hands an event to target, or to the top panel when target is null */
    public static void postEvent (Panel target, int type, int a, int b)
    {
        if (null == target)
        {
            target = getTop();
        }

        if (null != target)
        {
            target.handleEvent(type, a, b);
        }
    }

    public static void requestRepaint ()
    {
        if (null != Rocky.canvas)
        {
            Rocky.canvas.repaint();
        }
    }

    /** Paints the panels on the stack, bottom to top, each followed by its children */
    public static void paintRoot (Graphics g)
    {
        g.setColor(backColor);
        g.fillRect(0, 0, Rocky.canvas.getWidth(), Rocky.canvas.getHeight());

        for (int i = 0; i < stack.size(); ++i)
        {
            Panel panel = (Panel)stack.elementAt(i);
            panel.paint(g);

            for (int j = 0; j < panel.children.size(); ++j)
            {
                ((Panel)panel.children.elementAt(j)).paint(g);
            }
        }
    }

    public static void drawBar (Graphics g, int x, int y, int w, int h, int fill, int border)
    {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Paints a child: its text, in its colour, wrapped to its width */
    public void paint (Graphics g)
    {
        // Children of a front-end screen go through Rocky's draw callback first
        if ((0 != (flags & 0x1000)) || ((owner instanceof FrontEndScreen) && Rocky.drawWidget(g, this)))
        {
            return;
        }

        if (null != text)
        {
            BitmapFont font = getFont(color, 0 != (flags & 0x10));
            Vector lines = wrap(font, text, width);

            g.setClip(x, y, width, height);
            for (int i = 0; i < lines.size(); ++i)
            {
                font.drawString(g, (0 != (flags & 0x02)) ? x + (width / 2) : x, y + 2 + (i * font.glyphHeight),
                                (String)lines.elementAt(i), -1, flags & 0x02);
            }
            g.setClip(0, 0, 132, 176);
        }
    }

    public final Panel findChild (int id)
    {
        for (int i = 0; i < children.size(); ++i)
        {
            Panel child = (Panel)children.elementAt(i);
            if (id == child.id)
            {
                return child;
            }
        }

        return null;
    }

    public final void setText (String text)
    {
        this.text = text;
    }

    /**
     * Moves the focus over the items with up/down (2/8), and turns select (FIRE, 5) into the
     * command 265 of the focused item's id
     */
    public int handleEvent (int type, int key, int game)
    {
        if (513 == type)
        {
            switch (key)
            {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    moveFocus(-1);
                    break;

                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    moveFocus(1);
                    break;

                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    if ((0 <= focusIndex) && (focusIndex < children.size()))
                    {
                        Panel item = (Panel)children.elementAt(focusIndex);
                        if (0 != (item.flags & 0x2000))
                        {
                            return handleEvent(265, item.id, 0);
                        }
                    }
                    break;
            }
        }

        return 1;
    }

    /** Gives the focus to the next item in that direction, wrapping round */
    private void moveFocus (int step)
    {
        int count = children.size();

        for (int n = 1; n <= count; ++n)
        {
            int i = (((focusIndex + (step * n)) % count) + count) % count;
            Panel item = (Panel)children.elementAt(i);

            if (0 != (item.flags & 0x0001))
            {
                if ((0 <= focusIndex) && (focusIndex < count))
                {
                    ((Panel)children.elementAt(focusIndex)).flags &= ~0x2000;
                }
                item.flags |= 0x2000;
                focusIndex = i;
                requestRepaint();
                return;
            }
        }
    }

    /** Timer callback, called by GameCanvas with the elapsed time and the interval */
    public void handleTimer (int delta, int interval)
    {
    }

    /** Called once a panel is on the stack: focuses its first item and repaints */
    public void show ()
    {
        focusIndex = -1;
        moveFocus(1);
        requestRepaint();
    }

    /** Takes the panel off the screen, with its timers */
    public void close ()
    {
        GameCanvas.removeEvent(this);
        stack.removeElement(this);
    }

    /** Releases every panel on the stack */
    public static void clearAll ()
    {
        while (!stack.isEmpty())
        {
            ((Panel)stack.lastElement()).close();
        }
    }
}
