package com.sonyericsson.musicquiz;

/**
 * One music file: its URL and its tag values 0 title, 1 artist, 2 album, 3 year (null where the
 * tag has none).
 */
public final class Track
{
	private String m_path;
	private String[] m_metadata;

	public Track(String path)
	{
		m_path = path;
	}

	public void setMetadata(String[] metadata)
	{
		m_metadata = metadata;
	}

	public String getMetadata(int index)
	{
		return m_metadata[index];
	}

	public String getPath()
	{
		return m_path;
	}
}
