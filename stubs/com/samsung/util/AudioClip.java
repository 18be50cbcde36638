package com.samsung.util;

import java.io.IOException;

/**
 * Stand-in for the handset's sound API, which no registry serves: a clip opens its resource, so a
 * missing file fails as on the phone, and plays nothing.
 */
public class AudioClip
{
	public AudioClip(int type, String resource) throws IOException
	{
		if (getClass().getResourceAsStream(resource) == null)
		{
			throw new IOException(resource);
		}
	}

	public void play(int loop, int volume)
	{
	}

	public void stop()
	{
	}
}
