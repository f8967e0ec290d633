/*
 * Describes one playlist track: its display text, source URI, tags and how it is played. As a
 * Parcelable it is carried between components. fromName maps configuration names to TrackType
 * without regard to case and falls back to URL. Only URL tracks can be cached, and only STREAM
 * counts as a live stream. sameTrack compares the URI, the type and the title, and ignores the tag
 * fields.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable
{
	public enum TrackType
	{
		ASSET, URL, STREAM, PLAYLIST;

		// the values of the *_track_types arrays: asset, url, stream, playlist
		static TrackType fromName(String name)
		{
			for (TrackType type : values())
				if (type.name().equalsIgnoreCase(name))
					return type;
			// "Asset" gives ASSET, while an unknown or null name gives URL.
			return URL;
		}

		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	/**
	 * empty() returns this one instance on every call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String uri;
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType trackType;

	public AudioItem(String title, String description, String uri, TrackType trackType)
	{
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.trackType = trackType;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	// a remote file can be downloaded into the cache
	public boolean isCacheable()
	{
		return trackType == TrackType.URL;
	}

	public boolean isShareableUrl()
	{
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameTrack(AudioItem other)
	{
		return sameTrack(this, other);
	}

	public static boolean sameTrack(AudioItem a, AudioItem b)
	{
		// Items without a URI never match, not even themselves, while two null titles do count as
		// equal.
		return a != null && b != null && a.uri != null && a.uri.equals(b.uri) && a.trackType == b.trackType
				&& (a.title == null ? b.title == null : a.title.equals(b.title));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the read order in CREATOR. trackType is written as its name,
		// so it must be non-null here.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf throws for an unknown type name.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
