package com.fenlenia.tools;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;

/** reads what a URL serves */
public class UrlReader {

	/** copies what the url serves into out.
	 * @exception IOException if the url can't be read */
	public static void fetch(String sUrl, PrintWriter out) throws IOException {
		try (Reader in=new InputStreamReader(new URL(sUrl).openStream(), "UTF-8")) {
			char[] buf=new char[4096];
			int n;
			while ((n=in.read(buf))>0)
				out.write(buf, 0, n);
		}
		out.flush();
	}
}
