package com.valtalix.html;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlUtilsTest {

    @Test
    public void cleanHtmlDropsSearchMarksDecodesTextAndEmptiesBlankNotes() {
        // Search marks go with their own closing tags; the colour span around them stays.
        assertEquals("<p dir=\"ltr\"><span style=\"color:#FF0000;\">a</span>b <u>c</u></p>\n",
                HtmlUtils.cleanHtml("<p dir=\"ltr\"><span style=\"color:#FF0000;\"><span style=\"background-color:#FFFF00;\">a</span></span>"
                        + "<span style=\"background-color:#FFFF00;\">b</span> <u>c</u></p>\n"));
        // Character references become text, except control characters and escaped markup.
        assertEquals("<p>사과 &lt;&amp;&gt; x&#9;\uD83D\uDE00</p>",
                HtmlUtils.cleanHtml("<p>&#49324;&#44284; &lt;&amp;&gt; x&#9;&#128512;</p>"));
        // Markup without text is empty, unless it holds an image.
        assertEquals("", HtmlUtils.cleanHtml("<p dir=\"ltr\">&nbsp; </p>\n<p dir=\"ltr\"><br></p>\n"));
        assertEquals("<p><img src=\"/n/a.png\"></p>", HtmlUtils.cleanHtml("<p><img src=\"/n/a.png\"></p>"));
    }
}
