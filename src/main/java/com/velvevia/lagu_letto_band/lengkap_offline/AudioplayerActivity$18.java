package com.velvevia.lagu_letto_band.lengkap_offline;

final class AudioplayerActivity$18 implements Runnable
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same result as a load without details: only the title and description are filled.
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		AudioplayerActivity.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$item.description;
		AudioplayerActivity.access$5100(this$0);
		// Set before dialog 2 is shown, as in the details path.
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
