package com.velvevia.lagu_letto_band.lengkap_offline;

final class AudioplayerActivity$17 implements DetailsCallback
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails trackdetails)
	{
		// Dialog 3 is removed before dialog 2 is shown. Null details leave artist, album and genre
		// empty.
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackdetails != null)
		{
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoGenre = trackdetails.genre;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoGenre = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$item.description;
		AudioplayerActivity.access$5100(this$0);
		// Marked ready before dialog 2 is shown.
		this$0.trackInfoReady = true;
		AudioplayerActivity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
