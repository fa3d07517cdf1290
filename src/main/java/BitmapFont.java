import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer.
 *
 * <p>A spritesheet where each character occupies a fixed grid cell.
 * Per-character advance widths come from a lookup table.</p>
 *
 * <h3>Character Set</h3>
 * <ul>
 *   <li>{@code '!'} .. {@code 'Z'} → table indices 0 .. 57</li>
 *   <li>{@code 'a'} .. {@code 'z'} → table indices 58 .. 83</li>
 *   <li>Accented characters → indices 84 .. 102</li>
 * </ul>
 * <p>Glyph grid is 28 columns wide. Row index = char_index / 28,
 * column index = char_index % 28.</p>
 *
 * <h3>Rendering</h3>
 * <p>Each glyph is drawn by blitting the full spritesheet while
 * clipping to the single glyph cell.</p>
 */
public final class BitmapFont
{
	/**
	 * Cell size in pixels on the sheet. glyphWidth also sets the width of a space, which has no
	 * cell of its own.
	 */
	public int glyphWidth;
	public int glyphHeight;
	public int charSpacing;

	/** Colour the font was loaded with; also identifies the font. */
	public int fontId;

	/** Spritesheet image. */
	public Image glyphImage;

	/** Per-character advance widths (table-lookup-based). */
	public byte[] charWidths;

	/** Number of glyph cells per spritesheet row. */
	private static final int GLYPH_COLS = 28;

	/**
	 * Loads the sheet recoloured with fontId. cellWidth and cellHeight are the cell size used to
	 * offset the sheet when drawing. charWidths sets both the clip width and the advance of each
	 * character.
	 */
	public BitmapFont( String imageResource,
	                   int cellWidth, int cellHeight, int charSpacing,
	                   byte[] charWidths, int fontId )
	{
		this.fontId = fontId;

		// Requests a collection before the sheet is allocated, so the image load has as much free
		// heap as the runtime can give.
		System.gc();

		// Build palette: {pad=0, R=fontId_hi, G=fontId_mid, B=fontId_lo}
		byte[] palette = new byte[ 4 ];
		palette[ 0 ] = 0;
		// Splits fontId as 0xRRGGBB into one byte per channel. For example, 0x3366FF gives 0x33,
		// 0x66 and 0xFF. Bits above the low 24 are dropped.
		palette[ 1 ] = (byte) (( fontId >> 16 ) & 0xFF);
		palette[ 2 ] = (byte) (( fontId >>  8 ) & 0xFF);
		palette[ 3 ] = (byte) ( fontId         & 0xFF);

		this.glyphImage  = Rocky.loadImageWithPalette(
				imageResource, palette, 1 );
		this.glyphWidth  = cellWidth;
		this.glyphHeight = cellHeight;
		this.charSpacing = charSpacing;
		this.charWidths  = charWidths;
	}

	// ---------------------------------------------------------------
	// Character → column+row index
	// ---------------------------------------------------------------

	/**
	 * Map a character to its linear cell index, including accented
	 * characters. Returns -1 for characters without a glyph.
	 */
	private static int charIndex( int c )
	{
		// '!' is 33 and 'Z' is 90, so this range covers 58 cells (0..57). Space (32) falls outside
		// and gets no cell.
		if( c >= '!' && c <= 'Z' )
		{
			return c - '!';                    // 0..57
		}
		if( c >= 'a' && c <= 'z' )
		{
			// For example, 'a' maps to 58 and 'z' maps to 83.
			return 58 + (c - 'a');            // 58..83
		}

		// Accented chars.
		switch( c )
		{
			// Each case value is a char code. The returned cells are not in code order, so each
			// entry must match its own position on the sheet.
			case 193: return 88;
			case 195: return 84;
			case 199: return 87;
			case 201: return 89;
			case 202: return 90;
			case 205: return 86;
			case 211: return 91;
			case 213: return 85;
			case 224: return 93;
			case 225: return 92;
			case 226: return 95;
			case 227: return 94;
			case 231: return 102;
			case 233: return 96;
			case 234: return 97;
			case 237: return 98;
			case 243: return 99;
			case 245: return 100;
			case 250: return 101;
			default:  return -1; // not found
		}
	}

	/**
	 * Advance width for a single character. Uses the
	 * character index lookup and then the table width.
	 */
	public final int charAdvance( int c )
	{
		// Space advances half a cell plus spacing. For example, glyphWidth 8 and spacing 1 give 5.
		// drawString uses the same rule, so the two must change together.
		if( ' ' == c )
		{
			return charSpacing + (glyphWidth >> 1);
		}

		int idx = charIndex( c );
		if( -1 == idx )
		{
			// A character with no cell adds no width, matching drawString, which skips such
			// characters without moving x.
			return 0;
		}
		return charSpacing + charWidths[ idx ];
	}

	/**
	 * Total width of the first {@code count} characters of a string
	 * (-1 for the whole string).
	 */
	private int measureWidth( String s, int count )
	{
		int w = 0;
		if( -1 == count )
		{
			// count must not exceed s.length(), or charAt throws.
			count = s.length();
		}
		for( int i = 0; i < count; i++ )
		{
			w += charAdvance( s.charAt( i ) );
		}
		return w;
	}

	// ---------------------------------------------------------------
	// String rendering
	// ---------------------------------------------------------------

	/**
	 * Draw a string onto an {@link Graphics} surface.
	 *
	 * @param g        target Graphics
	 * @param x        x position
	 * @param y        y position
	 * @param s        string to draw
	 * @param charCount -1 for full string; otherwise the number of characters
	 *                  to draw, or the width to align by when flag 1 is set
	 * @param justification  1=use charCount as width, 2=centre horizontally,
	 *                      4=align right, 8=centre vertically, 16=align bottom
	 * @return the width drawn
	 */
	public final int drawString( Graphics g, int x, int y,
	                              String s, int charCount, int justification )
	{
		// With no sheet loaded, nothing is drawn and the reported width is zero.
		if( null == glyphImage )
		{
			return 0;
		}

		int total   = 0;
		int count   = charCount;
		int length  = s.length();

		// With flag 1, charCount is a width rather than a count, so the whole string is drawn. A
		// count above the length is clamped so that charAt stays in range.
		if( -1 == charCount || 0 != (justification & 0x01) /* given width */
				|| count > length )
		{
			count = length;
		}

		// Horizontal justification.
		if( 0 != (justification & 0x01) ) // width given by caller
		{
			// The given width only positions the text. The return value is still the advance
			// actually drawn.
			total = charCount;
		}
		else if( 0 != (justification & (hcenter|hright)) )
		{
			total = measureWidth( s, count );
		}

		if( 0 != (justification & hcenter) )
		{
			// Centring shifts x by half the width, so text 40 wide at x=66 starts at 46. If flags
			// 2 and 4 are both set, flag 2 wins.
			x -= total / 2;
		}
		else if( 0 != (justification & hright) )
		{
			x -= total;
		}

		// Vertical justification.
		if( 0 != (justification & vcenter) )
		{
			y -= glyphHeight / 2;
		}
		else if( 0 != (justification & vbottom) )
		{
			y -= glyphHeight;
		}

		int xStart = x;

		// Save clip region and create a per-char clip rect.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		for( int i = 0; i < count; i++ )
		{
			char c  = s.charAt( i );
			int  ci = charIndex( c );

			if( -1 == ci )
			{
				// Character without a glyph: only a space advances.
				if( ' ' == c )
				{
					x += charSpacing + (glyphWidth >> 1);
				}
				continue;
			}

			// Clip to the character's cell.
			g.setClip( clipX, clipY, clipW, clipH );
			// The clip uses the table width, not the cell width, so neighbouring cells stay
			// hidden. Index 30 lies in row 1, column 2, so the sheet is drawn at x-2*glyphWidth,
			// y-glyphHeight.
			g.clipRect( x, y, charWidths[ ci ], glyphHeight );

			// Blit: shift the sheet so the character's glyph cell lies
			// at the clip origin (row = idx/28, col = idx%28).
			g.drawImage( glyphImage,
			             x - glyphWidth  * ( ci % GLYPH_COLS ),
			             y - glyphHeight * ( ci / GLYPH_COLS ),
			             Graphics.LEFT | Graphics.TOP );

			// Advance by spacing + char width.
			x += charSpacing + charWidths[ ci ];
		}

		// Restore clip.
		g.setClip( clipX, clipY, clipW, clipH );

		// This is the width advanced, which leaves out characters that have no cell (other than
		// space). It can differ from a width given with flag 1.
		return x - xStart;
	}

	/**
	 * Check if this font's identity matches a target fontId.
	 */
	public final boolean matchesId( int targetId )
	{
		return fontId == targetId;
	}

	// Justification flags.
	private static final int hcenter  = 0x02;
	private static final int hright   = 0x04;
	private static final int vcenter  = 0x08;
	private static final int vbottom  = 0x10;
}
