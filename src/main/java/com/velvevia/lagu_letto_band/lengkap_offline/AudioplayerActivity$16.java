package com.velvevia.lagu_letto_band.lengkap_offline;

final class AudioplayerActivity$16 implements TrackInfoLoader.Callback
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		AudioplayerActivity.access$3300(this$0, val$item, trackinfo);
	}

	@Override
	public final void onErrorMessage(String text, int i)
	{
		// Only codes -3 and -1 keep the message. Any other code is ignored.
		if (i == -3 || i == -1)
		{
			this$0.trackInfoError = text;
		}
	}
}
