/*
 * Splits a string at each occurrence of one delimiter character, keeping empty tokens. For
 * example, "a,,b," gives "a", "", "b" and "". An empty string gives a single empty token.
 */
package ep.clients;

//////////////////////////////////////////////////////////////////////////////
//!!! Like StringTokenizer, but two delimiters side by side give an empty token !!!//
//////////////////////////////////////////////////////////////////////////////

public class IMStringTokenizer
{
	private String m_str;
	private char m_delimiter;
	private int m_pos = 0;

	public IMStringTokenizer(String str, char delimiter)
	{
		m_str = str;
		m_delimiter = delimiter;
	}

	public boolean hasMoreTokens()
	{
		// The test uses <=, not <, so a trailing delimiter still yields a final empty token; m_pos
		// then passes the length by one.
		return m_pos <= m_str.length();
	}

	public String nextToken()
	{
		int end = m_str.indexOf(m_delimiter, m_pos);
		if (end == -1) end = m_str.length();
		String token = m_str.substring(m_pos, end);
		m_pos = end + 1;
		return token;
	}
}
