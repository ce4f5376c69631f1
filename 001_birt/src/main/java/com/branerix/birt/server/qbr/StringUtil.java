package com.branerix.birt.server.qbr;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds static helpers only; the abstract modifier and the private constructor both prevent
 * instances.
 */
public abstract class StringUtil
{

	//================================================================
	/*-------------------------------------------------------*
	* Constants						                		 *
	*-------------------------------------------------------*/

    private static final String EMPTY_STRING = "";

	//================================================================
	/*-------------------------------------------------------*
	* Constructor						                     *
	*-------------------------------------------------------*/

    private StringUtil()
    {
    }

	//================================================================
	/*-------------------------------------------------------*
	* Public Methods					                     *
	*-------------------------------------------------------*/

	public static String escape(String a_string, char a_charToEscape)
    {
        return escape(a_string, new char[]{a_charToEscape}, '\\');
    }
    
	public static String escape(String a_string, char a_charToEscape,
	                            char a_escapeChar)
    {
        return escape(a_string, new char[]{a_charToEscape}, a_escapeChar);
    }
    
    public static String escape(String a_string, char[] a_charToEscape)
    {
        return escape(a_string, a_charToEscape, '\\');
    }
    
    /**
     * The escape character is escaped as well, so it stays unambiguous. Escaping ' in it's gives
     * it\'s. Null or empty input is returned unchanged and skips the non-ASCII conversion.
     */
    public static String escape(String a_string, char[] a_charsToEscape,
                                char a_escapeChar)
    {
        if (isEmpty(a_string))
        {
            return a_string;
        }
        
        StringBuffer result = new StringBuffer();
        
        int length = a_string.length();
        for (int i = 0; i < length; i++)
        {
            char c = a_string.charAt(i);
            if (inCharArray(a_charsToEscape, c) || (c == a_escapeChar))
            {
                result.append(a_escapeChar);
            }
            result.append(c);
        }
        return jsUniCode(result.toString());
    }

    private static boolean inCharArray(char[] a_array, char a_key)
    {
        for (int i = 0; i < a_array.length; i++)
        {
            char c = a_array[i];
            if (c == a_key)
            {
                return true;
            }
        }
        return false;
    }
    
    public static String jsUniCode( String utf8 )
    {
        StringBuffer result = new StringBuffer();
        for( int i = 0; i < utf8.length(); i++ )
        {
            char c = utf8.charAt(i);
            if( c < 0x80 )
            {
                result.append( c );
            }
            else
            {
                result.append( "\\u" + formatHex( Integer.toHexString( c ), 4 ) );
            }
        }
        return result.toString(); 
    }
    
    /**
     * Pads on the left to leading_zeros digits and uppercases, so "e9" with 4 gives "00E9". Longer
     * input is kept whole, not truncated.
     */
    private static String formatHex( String hexString, int leading_zeros )
    {
        StringBuffer result = new StringBuffer();
        for( int i = 0; i < leading_zeros - hexString.length(); i++ )
        {
            result.append( "0" );    
        }
        result.append( hexString );
        return result.toString().toUpperCase();
    }
    
    /**
     * Spaces are dropped, and other chars that are not letters or digits become '_'. The result is
     * uppercased: "net sales-%" gives "NETSALES__". Null input throws.
     */
    public static String stringToIdentifier(String a_string)
    {
        StringBuffer result = new StringBuffer();
        char esc = '_';
        for (int i = 0; i < a_string.length(); i++)
        {
            if (a_string.charAt(i) != ' ')
            {
                if  (!Character.isLetterOrDigit(a_string.charAt(i)))
                {
                    esc = '_';
                }
                else
                {
                    esc = a_string.charAt(i);
                }

                result.append(esc);
           }
        }
        return result.toString().toUpperCase();
    }
    
    public static String jsSingleQuoted(String a_string)
    {
        return "'" + escape(a_string, '\'') + "'";
    }
    
    public static String jsDoubleQuoted(String a_string)
    {
        return  "\"" + escape(a_string, '\"') + "\"";
    }
    
    /**
     * Splits on carriage return (0x0D) only and single-quotes each piece, so "a\rb" gives
     * ['a','b']. A trailing CR yields a final ''. LF characters stay inside the pieces.
     */
    public static String jsTextArray(String a_string)
    {
        int from = 0;
        int idx;
        String textArray = "[";
        
        idx = a_string.indexOf(0x0d, from);
        while (idx >= 0)
        {
            textArray += jsSingleQuoted(a_string.substring(from, idx)) + ",";
            from = idx + 1;
            idx = a_string.indexOf(0x0d, from);
        }
        
        textArray += jsSingleQuoted(a_string.substring(from, a_string.length())) + "]";
        return textArray;
    }

    /**
     * Trailing separators are removed first, leading separators are skipped, and runs of
     * separators collapse. ",a,,b," gives [a, b], and "" gives an empty Vector.
     */
    public static Vector split(String a_string, char a_separator)
    {
        while (a_string.endsWith("" + a_separator))
        {
            a_string = a_string.substring(0, a_string.length() - 1);
        }
        
        int beginOfWord = 0;
        int lastPos = a_string.length() - 1;
        Vector words = new Vector();
        
        while (a_string.substring(beginOfWord).length() > 0)
        {
            if (a_string.charAt(beginOfWord) != a_separator)
            {
                break;
            }
            beginOfWord++;
        }
        if (a_string.substring(beginOfWord).length() == 0)
        {
            return words;
        }
        
        int separatorPos = a_string.indexOf(a_separator, beginOfWord);
        if (separatorPos == -1) // just a single word
        {
            words.addElement(a_string.substring(beginOfWord));
        } 
        else
        {
            boolean done = false;
            while (!done)
            {
                words.addElement(a_string.substring(beginOfWord, separatorPos));
                if (separatorPos < lastPos)
                {
                    beginOfWord = separatorPos + 1;
                    // Skipping repeated separators here is what keeps empty words out of the
                    // result.
                    while (a_string.charAt(beginOfWord) == a_separator && beginOfWord < lastPos)
                    {
                        beginOfWord++;
                    }
                    separatorPos = a_string.indexOf(a_separator, beginOfWord);
                }
                if (separatorPos == -1)
                {
                    if (beginOfWord <= lastPos)
                    {
                        words.addElement(a_string.substring(beginOfWord));
                    }
                    done = true;
                }

                if (separatorPos == lastPos)
                {
                    if (beginOfWord != separatorPos)
                    {
                        words.addElement(a_string.substring(beginOfWord, separatorPos));
                    }
                    done = true;
                }
            }
        }
        return words;
    }

	/**
	 * Split the string into a <code>Vector</code> containing the various substrings.
	 *
	 * @param a_string The string to be split.
	 * @param a_splitter The string separator.
	 * @return The <code>Vector</code> containing each substring.
	 */
	public final static Vector split( String a_string, String a_splitter )
	{
		// Unlike the char overload, empty pieces before or between delimiters are kept, but a
		// trailing empty piece is not. "a,,b," with "," gives [a, "", b].
		Vector result = new Vector();
		// The index of the delimiter (if found).
		int index;
		// The length of the delimiter.
		int splitterLen = a_splitter.length();

		// Find the delimiter.
		for( index = a_string.indexOf( a_splitter ); index > -1;
			index = a_string.indexOf( a_splitter ) )
		{
			// Found the delimiter.
			// Add the string up to the delimiter to the Vector.
			result.addElement( a_string.substring( 0, index ) );
			// Adjust the source string by chopping off the part up to
			// and including the delimiter.
			a_string = a_string.substring( index + splitterLen );
		}

		if( a_string != null && !EMPTY_STRING.equals( a_string ) )
		{
			// Add the remaining text after the last delimiter.
			result.addElement( a_string );
		}

		return result;
	}

	/**
	 * Concatenate the <code>Vector</code> elements into a string. Each element
	 * is separated by the argument string.
	 *
	 * @param a_toJoin The element list to be joined.
	 * @param a_splitter The string separator.
	 * @return The joined string.
	 */
	public final static String join( Vector a_toJoin, String a_splitter )
	{
		// A null list or null separator gives "". The separator follows every element, the last
		// one included: [a, b] with "," gives "a,b,".
		if( a_toJoin == null || a_splitter == null )
		{
			return EMPTY_STRING;
		}
		StringBuffer joined = new StringBuffer();
		Enumeration toJoin = a_toJoin.elements();
		while( toJoin.hasMoreElements() )
		{
			joined.append( toJoin.nextElement() );
			joined.append( a_splitter );
		}
		return joined.toString();
	}

	/**
	 * Concatenate the list of the <code>String</code> elements into a string. Each element
	 * is separated by the argument string.
	 *
	 * @param a_toJoin The element list to be joined.
	 * @param a_splitter The string separator.
	 * @return The joined string.
	 */
	public final static String join( String[] a_toJoin, String a_splitter )
	{
		// Copying into a Vector makes the output match the Vector overload, trailing separator
		// included.
		if( a_toJoin == null || a_splitter == null )
		{
			return EMPTY_STRING;
		}
		Vector toJoin = new Vector();
		for( int i = 0; i < a_toJoin.length; i++ )
		{
			toJoin.addElement( a_toJoin[i] );
		}
		return join( toJoin, a_splitter );
	}

	/**
	 * Replaces every occurrence of a string.
	 *
	 * @param a_string The original string.
	 * @param a_replace The string to be replace.
	 * @param a_with The replacing string.
	 */
	public static String replace(String a_string, String a_replace, String a_with)
	{
		return replace(a_string, a_replace, a_with, 0);
	}
	
	/**
	 * Replaces every occurrence of a string, or only the first one.
	 *
	 * @param a_string The original string.
	 * @param a_replace The string to be replace.
	 * @param a_with The replacing string.
	 * @param a_fromIndex Not used; replacement always starts at the beginning.
	 * @param a_replaceOnce Whether only the first occurrence is replaced.
	 */
	public static String replace(String a_string, String a_replace, String a_with, int a_fromIndex,
		boolean a_replaceOnce)
	{
		// A null source returns null. Searching resumes after the end of each match, so text
		// inserted from a_with is never searched again: replacing "a" with "aa" in "aa" gives
		// "aaaa".
		if (a_string == null)
		{
			return null;
		}

		StringBuffer result = new StringBuffer();
		int index = 0;
		int replace = a_string.indexOf(a_replace, index);
		if (replace != -1)
		{
			do
			{
				result.append(a_string.substring(index, replace) + a_with); 
				index = replace + a_replace.length();
				// With a_replaceOnce the search is not repeated, so the loop ends after the first
				// match and the rest is copied as is.
				if (!a_replaceOnce)
				{
					replace = a_string.indexOf(a_replace, index);
				}
			}
			while (replace != -1 && !a_replaceOnce);
			result.append(a_string.substring(index, a_string.length()));
		}
		else
		{
			result.append(a_string);
		}

		return result.toString();
	}

	
	/**
	 * Replaces every occurrence of a string.
	 *
	 * @param a_string The original string.
	 * @param a_replace The string to be replace.
	 * @param a_with The replacing string.
	 * @param a_fromIndex Not used; replacement always starts at the beginning.
	 */
	public static String replace(String a_string, String a_replace, String a_with, int a_fromIndex)
	{
		return StringUtil.replace(a_string, a_replace, a_with, a_fromIndex, false);
	}

	/**
	 * a_part counts from 1. StringTokenizer skips empty tokens, so runs of delimiters count as
	 * one. ("a;;b", 2, ";") gives "b". A part out of range, including 0, returns the whole source.
	 */
	public static String getStringPart(String a_source, int a_part, String a_delem)
	{
		StringTokenizer tok = new StringTokenizer(a_source, a_delem);
		int count=1;
		while (tok.hasMoreTokens())
		{
			String part = tok.nextToken();
			if (count == a_part)
				return part;
			count++;
		}
		// not found, return the original string.
		return a_source;
	}

	/**
	 * Encodes text for markup. < > & and " become entities, CR, LF and tab become numeric
	 * references (LF gives &#10;), and other control chars below space are dropped. Null gives "".
	 */
	public static String normalize(String a_string)
	{
        StringBuffer result = new StringBuffer();
		int len = (a_string != null) ? a_string.length() : 0;
		for( int i = 0; i < len; i++ )
		{
			char ch = a_string.charAt( i );
			switch( ch )
			{
				case '<':
				{
					result.append( "&lt;" );
					break;
				}
				case '>':
				{
					result.append( "&gt;" );
					break;
				}
				case '&':
				{
					result.append( "&amp;" );
					break;
				}
				case '"':
				{
					result.append( "&quot;" );
					break;
				}
				case '\r':
				case '\n':
				case '\t':
				{
					result.append( "&#" );
					result.append( Integer.toString( ch ) );
					result.append( ';' );
					break;
				}
				default:
				{
					if( ch >= ' ' )
					{
						result.append( ch );
					}
				}
			}
		}
		return result.toString();
	}
    
    public static String escapeNonAscii(String a_string)
    {
        return jsUniCode(a_string);
    }
    
    public static int getColumnLabelWidth( String a_label )
    {
        // Null or empty labels are 0 wide.
        if( a_label == null || a_label.length() <= 0 )
        {
            return 0;
        }
        
        String lineBreak = "<br>";
        int brIndex = a_label.indexOf( lineBreak );
        
        // "\n" is only looked for when there is no "<br>". A multi-line label is as wide as its
        // widest line.
        if( brIndex == -1 )
        {
            lineBreak = "\n";
            brIndex = a_label.indexOf( lineBreak );
        }
        
        // if multiline - get the max length of
        // the sub strings
        if( brIndex >= 0 )
        {
            return Math.max( getColumnLabelWidth( a_label.substring( 0, brIndex ) ), getColumnLabelWidth( a_label.substring( brIndex + lineBreak.length(), a_label.length() ) ) );
        }
        
        // Each surrounding quote takes one off, so "abc" with quotes (5 chars) gives -2 +
        // ceil(4.3) = 3, the same as abc alone.
        int len = 0;
        if( a_label.charAt( 0 ) == '"' )
        {
            --len;
        }
        if( a_label.charAt( a_label.length() - 1 ) == '"' )
        {
            --len;
        }
        
        int fieldIndex = a_label.indexOf( "<field " );
        
        while ( fieldIndex >= 0 )
        {
            // Text before the field tag counts 0.86 per char, rounded up. The compound assignment
            // narrows the double sum back to int.
            len += Math.ceil( 0.86 * fieldIndex );
            int fieldStartEnd = a_label.indexOf( ">", fieldIndex );
            int fieldEnd = a_label.indexOf( "</field>" );
            
            // The field's own width is the number that starts 14 chars after "<field " and ends at
            // the tag's '>'.
            len += Integer.parseInt( a_label.substring( fieldIndex + 14, fieldStartEnd ) );
            // Everything up to and including "</field>" (8 chars) is consumed before the next
            // field is searched.
            a_label = a_label.substring( fieldEnd+8 );
            
            fieldIndex = a_label.indexOf( "<field " );
        }
        len += Math.ceil( (a_label.length() * 0.86) );
        return len;
    }
    
    /**
     * Only null and "" count as empty; whitespace does not.
     */
    public static boolean isEmpty(String a_string)
    {
        return (a_string == null || a_string.equals(EMPTY_STRING));
    }
    
    public static boolean notEmpty(String a_string)
    {
        return !isEmpty(a_string);
    }

}
