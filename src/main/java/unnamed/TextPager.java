package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextPager
{
    public String[] lines; 

    private int linesPerPage; 
    // 总页数 
    private int pageCount; 



    /**
     * Text, viewport width, viewport 
     * height, line spacing, font 
     */
    public TextPager (String text, 
			int vpWidth,int vpHeight,
			int lineSpacing, Font font) {

	// 预处理文本，为每一行生成一个独立字符串 
	lines = wrapText (text, vpWidth, font); 

	    // Every line but the last also takes lineSpacing, hence the extra spacing on top. With a
	    // height of 100, spacing 2 and font height 14, this gives 102 / 16 = 6 lines.
	    linesPerPage = (vpHeight + lineSpacing) 
		/ (font.getHeight() + lineSpacing);

	// A viewport shorter than one line gets no pages, so getPage always throws.
	if (linesPerPage <= 0) 
	    {
		pageCount = 0;
		lines = null; 
	    }
	else
	    {
		// Ceiling division: 13 lines at 6 per page gives 12 / 6 + 1 = 3 pages. Empty text still
		// yields one empty page.
		pageCount = Math.max (1, (lines.length - 1) 
				      / linesPerPage + 1);
	    }
    }
    public int getPageCount() 
    {
	return pageCount; 
    }


    /** 
     * Get a particular page. The page number is in 
     * the range 1..getPageCount() 
     */
    public String[] getPage (int pageNum) 
	throws IllegalArgumentException 
    {	
	if (pageNum < 1 || pageNum > pageCount)
	    throw new IllegalArgumentException(); 

	// Calculate first index and length 
	int index = (pageNum - 1) * linesPerPage; 
	// The last page may be shorter than linesPerPage.
	int len = Math.min (lines.length, 
			    pageNum * linesPerPage) - index;
	String[] pageBuffer = new String[len]; 
	for (int i = 0; i < pageBuffer.length; i++)
	    { 
		pageBuffer[i] = lines[i + index]; 
	    }
	    return pageBuffer;
    } 


    /**
     * Wrap a text into a set of Strings, one string 
     * for each line, using a given font and a given 
     * viewport width. Line breaks ('\n') are taken as 
     * forced break characters by this wrap algorithm. 
     */
    private String[] wrapText (String text, 
			       int vpWidth, Font font) 
    {

	Vector linesVector = new Vector(); 

	if (text != null && font != null) 
	    { 
		// Set after a line broken by width. An empty line that directly follows one is skipped, so
		// a newline at a wrap point adds no blank line.
		boolean seenReturn = false;
		int len = text.length(); 
		int start = 0; 
		int end = 0; 

		while (start < len) {
		    // At least one character is taken, so start always advances even when a single
		    // character is wider than the viewport.
		    do {
			end++; 
		    } while (end + start < len && font.substringWidth(text,start,end+1) < vpWidth);

		    // Until here end is a length relative to start; this turns it into an absolute index.
		    if (len - start > end) {
			end += start;
		    } else {
			end = len;
		    }
		    String str = text.substring(start, end); 
		    int i = str.indexOf('\n'); 
		    if (i == -1) 
		    {
			seenReturn = true;
			linesVector.addElement(str);
		    }
		    else {
			// The line ends at the newline, and start resumes just past it.
			end -= str.length() - i; 
			end++; 
			str = str.substring(0, i); 
			if (seenReturn && str.length() == 0) {
			    seenReturn = false;
			} else {
			    seenReturn = false;
			    linesVector.addElement(str);
			}
		    }
		
		    start = end;
		    end = 0;

		}
	    }
	String[] lines = new String[linesVector.size()];
	linesVector.copyInto(lines); 
	return lines; 
    }
}
