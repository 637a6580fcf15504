package com.nortetix.ftpeek;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * The bytes of a Reader's text in a charset, the platform's default unless one is named.
 */
public class ReaderInputStream extends ByteArrayInputStream
{
	public ReaderInputStream(Reader reader) throws IOException
	{
		// The default charset's name, so both constructors share one path.
		this(reader, Charset.defaultCharset().name());
	}

	/**
	 * @throws java.io.UnsupportedEncodingException if the charset is unknown
	 */
	public ReaderInputStream(Reader reader, String encoding) throws IOException
	{
		// The whole text is read and encoded before the stream exists, so it must fit in memory.
		super(textOf(reader, encoding));
	}

	private static byte[] textOf(Reader reader, String encoding) throws IOException
	{
		// the charset is looked up before the text is read, so a bad name fails at once
		"".getBytes(encoding);
		StringWriter text = new StringWriter();
		reader.transferTo(text);
		// Characters the charset can't encode are replaced, not refused.
		return text.toString().getBytes(encoding);
	}
}
