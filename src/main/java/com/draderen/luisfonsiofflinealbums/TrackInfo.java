package com.draderen.luisfonsiofflinealbums;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album, year and genre (its number) of an audio file's ID3v1 tag: the last 128
 * bytes, "TAG" then title 30, artist 30, album 30, year 4, comment 30 and the genre byte.
 */
public class TrackInfo
{
	final String artist;
	final String album;
	final String year;
	final String genre;

	private TrackInfo(byte[] tag)
	{
		// Offsets follow the layout: 3 for "TAG" + 30 title = 33, then +30 = 63, +30 = 93. The
		// genre is byte 127, the last one.
		artist = text(tag, 33, 30);
		album = text(tag, 63, 30);
		year = text(tag, 93, 4);
		// The mask turns bytes above 127 into 128–255 instead of negative numbers.
		genre = String.valueOf(tag[127] & 0xFF);
	}

	/** Returns null when the file has no ID3v1 tag. */
	static TrackInfo read(String path) throws IOException
	{
		try(RandomAccessFile file = new RandomAccessFile(path, "r"))
		{
			// Anything shorter than 128 bytes cannot hold a tag.
			if(file.length() < 128)
			{
				return null;
			}
			byte[] tag = new byte[128];
			file.seek(file.length() - 128);
			file.readFully(tag);
			return new String(tag, 0, 3, StandardCharsets.ISO_8859_1).equals("TAG") ? new TrackInfo(tag) : null;
		}
	}

	private static String text(byte[] tag, int offset, int length)
	{
		String text = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
		int end = text.indexOf('\0');
		// Fields are padded with NULs or spaces; both are cut off.
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}
}
