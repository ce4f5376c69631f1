package com.branerix.birt.server.qbr;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The rules that StringUtil's comments state. */
public class StringUtilTest
{
    @Test
    public void rulesStatedInTheComments()
    {
        assertEquals("it\\'s a \\\\ \\u00E9", StringUtil.escape("it's a \\ \u00e9", '\''));
        assertEquals("", StringUtil.escape("", '\''));

        assertEquals(Arrays.asList("a", "b"), StringUtil.split(",a,,b,", ','));
        assertEquals(Arrays.asList("a"), StringUtil.split("a,,", ','));
        assertEquals(new Vector<Object>(), StringUtil.split("", ','));
        assertEquals(Arrays.asList("a", "", "b"), StringUtil.split("a,,b,", ","));

        assertEquals("a,b,", StringUtil.join(new String[] { "a", "b" }, ","));
        assertEquals("", StringUtil.join((Vector<?>) null, ","));

        assertEquals("aaaa", StringUtil.replace("aa", "a", "aa"));
        assertEquals("xba", StringUtil.replace("aba", "a", "x", 0, true));
        assertEquals(null, StringUtil.replace(null, "a", "x"));

        assertEquals("b", StringUtil.getStringPart("a;;b", 2, ";"));
        assertEquals("a;;b", StringUtil.getStringPart("a;;b", 0, ";"));

        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#10;", StringUtil.normalize("<a href=\"x\">&\n\u0001"));
        assertEquals("", StringUtil.normalize(null));

        assertEquals(0, StringUtil.getColumnLabelWidth(null));
        assertEquals(3, StringUtil.getColumnLabelWidth("\"abc\""));
        assertEquals(StringUtil.getColumnLabelWidth("abcdef"), StringUtil.getColumnLabelWidth("ab<br>abcdef"));
        assertEquals(2 + 10 + 2, StringUtil.getColumnLabelWidth("ab<field length=10>x</field>cd"));
    }
}
