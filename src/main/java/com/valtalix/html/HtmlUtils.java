package com.valtalix.html;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
	private static final Pattern SPAN_TAG = Pattern.compile("<span([^>]*)>|</span>");
	private static final Pattern CHAR_REF = Pattern.compile("&#(\\d+);");
	private static final Pattern MARKUP = Pattern.compile("<[^>]*>|&nbsp;");

	/**
	 * Cleans the output of Html.toHtml before it is saved as a note:
	 * background-colour spans (the search marks) are dropped with their closing tags, keeping
	 * their text; numeric character references above 0x7E become the characters themselves, so
	 * the UTF-8 file holds readable text; markup with no text and no image gives "", so a note of
	 * blank lines counts as empty.
	 */
	public static String cleanHtml(String html){
		if(html==null) return null;
		// Html.toHtml closes spans in the reverse order it opens them, so a stack pairs each
		// </span> with its opening tag.
		StringBuilder out=new StringBuilder();
		Deque<Boolean> open=new ArrayDeque<>();
		Matcher m=SPAN_TAG.matcher(html);
		int last=0;
		while(m.find()){
			out.append(html, last, m.start());
			boolean keep;
			if(m.group(1)!=null){
				keep=!m.group(1).contains("background-color");
				open.push(keep);
			}
			else keep=open.isEmpty() || open.pop();
			if(keep) out.append(m.group());
			last=m.end();
		}
		out.append(html.substring(last));

		m=CHAR_REF.matcher(out.toString());
		StringBuffer decoded=new StringBuffer();
		while(m.find()){
			int code;
			try{
				code=Integer.parseInt(m.group(1));
			}catch(NumberFormatException err){
				code=-1;
			}
			String text=(code>0x7E && Character.isValidCodePoint(code))?new String(Character.toChars(code)):m.group();
			m.appendReplacement(decoded, Matcher.quoteReplacement(text));
		}
		m.appendTail(decoded);
		String result=decoded.toString();

		if(!result.contains("<img") && MARKUP.matcher(result).replaceAll("").trim().length()==0)
			return "";
		return result;
	}
}
